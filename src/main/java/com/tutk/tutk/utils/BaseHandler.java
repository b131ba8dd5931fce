package com.tutk.tutk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main thread that hands each message to its callback.
 */
public class BaseHandler<T extends BaseHandler.BaseHandlerCallBack> extends Handler {
    private final T callBack;

    public interface BaseHandlerCallBack {
        void callBack(Message msg);
    }

    public BaseHandler(T callBack) {
        // Always bound to the main looper, whatever thread constructs it, so callbacks run on the
        // UI thread.
        super(Looper.getMainLooper());
        this.callBack = callBack;
    }

    @Override
    public void handleMessage(Message msg) {
        // With a null callback, every message is dropped.
        if (callBack != null) {
            callBack.callBack(msg);
        }
    }
}
