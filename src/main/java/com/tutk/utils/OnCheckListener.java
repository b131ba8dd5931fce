package com.tutk.utils;

/**
 * Result of the licence time check: code 10001 free, 10002 timed (time in seconds), negative on
 * failure.
 */
public interface OnCheckListener {
    /**
     * time is set only with code 10002; msg comes with every code.
     */
    void result(int code, long time, String msg);
}
