/*
 * Receives the yes or no choice from a simple dialog.
 */
package com.telnolor.cyberlink.interfaces;

public interface SimpleDialogCallback {
    void yesClick();

    void noClick();
}
