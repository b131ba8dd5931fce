package com.tutk.tutk.kalay;

import android.util.Log;

/**
 * The app's debug log, written only while isDebug is on.
 */
public class Debug_Log {
    /**
     * Off by default; it is public and static, so one assignment switches logging for the whole
     * process.
     */
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }
}
