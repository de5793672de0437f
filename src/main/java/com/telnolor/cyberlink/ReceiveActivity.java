/*
 * Screen that shows the leads layout when created and keeps no state of its own.
 */
package com.telnolor.cyberlink;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ReceiveActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass must set up the activity before its layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leads_layout);
    }

    @Override
    protected void onResume() {
       super.onResume();
        // Obtain the intent that started this activity
        getIntent();
    }

}
