// Stand-in for React Native's ReactContext. getJSModule hands each call to the JavaScript side,
// which here is whoever drives the host: every call is kept, in order, in getJSCalls().
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> mJSCalls = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (getCurrentActivity() == activity) mCurrentActivity = new WeakReference<>(null);
    }

    /**
     * Listeners are only stored here, while React Native also hands them activity results.
     */
    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /** Each call made on a JavaScript module: its arguments, e.g. {eventName, body} for emit. */
    public List<Object[]> getJSCalls() {
        return mJSCalls;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    mJSCalls.add(args == null ? new Object[0] : args);
                    return null;
                });
    }
}
