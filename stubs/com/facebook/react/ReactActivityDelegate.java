// Stand-in for React Native's ReactActivityDelegate: loads the app's host and keeps it in step
// with the activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mMainComponentName;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Only builds the context; unlike React Native, no root view is shown and no JavaScript
        // app starts.
        getReactInstanceManager().createReactContextInBackground();
    }

    public void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    public void onPause() {
        getReactInstanceManager().onHostPause(mActivity);
    }

    public void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }

    public boolean onBackPressed() {
        return getReactInstanceManager().onBackPressed();
    }
}
