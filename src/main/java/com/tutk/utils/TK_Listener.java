package com.tutk.utils;

/**
 * Result of the SDK's licence initialisation.
 */
public interface TK_Listener {
    void success();

    void failure(int errorCode);

    void doInBackground();
}
