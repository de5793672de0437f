/*
 * Receives clicks on a header's left and right buttons.
 */
package com.telnolor.cyberlink.interfaces;

import android.view.View;

public interface BaseHeaderListener {
    void onButtonLeftClick(View v);

    void onButtonRightClick(View v);
}
