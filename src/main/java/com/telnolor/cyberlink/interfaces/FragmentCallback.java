/*
 * Lets a fragment signal going next with data, or back with request and response data.
 */
package com.telnolor.cyberlink.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentCallback {
    void onNext(Fragment fragment, Object data);

    void onBack(Fragment fragment, Object dataReq, Object dataResp);
}
