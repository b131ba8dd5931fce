// Stand-in for React Native's ReactActivity (the host's runtime needs Android native libraries).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class ReactActivity extends Activity {
    /**
     * React Native's ReactActivity keeps no static record of the resumed activity; this stub sets
     * one on each resume and clears it only when that same activity is destroyed, not on pause.
     */
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    private final ReactActivityDelegate mDelegate;

    protected ReactActivity() {
        mDelegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    /** The activity in front, as the React libraries find it. */
    public static Activity getResumedActivity() {
        return resumed.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = new WeakReference<>(this);
        mDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDelegate.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDelegate.onDestroy();
        if (resumed.get() == this) resumed = new WeakReference<>(null);
    }

    @Override
    public void onBackPressed() {
        if (!mDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
