// Stand-in for React Native's ReactInstanceManager: creates the React context and, from the
// host's packages, the native modules and view managers, findable by name. There is no
// JavaScript engine: whoever drives the host plays the JavaScript side.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private ReactApplicationContext mContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /**
     * Builds on the calling thread, unlike React Native, which uses a background thread.
     */
    public synchronized void createReactContextInBackground() {
        if (mContext != null) return;
        mContext = new ReactApplicationContext(mApplication);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                mModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(mContext)) {
                mViewManagers.put(manager.getName(), manager);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    public ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    public void onHostResume(Activity activity) {
        if (mContext != null) mContext.onHostResume(activity);
    }

    /**
     * Does nothing here, unlike React Native, which pauses the current context.
     */
    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (mContext != null) mContext.onHostDestroy(activity);
    }

    /** No JavaScript handler takes the back press, so the activity's default runs. */
    public boolean onBackPressed() {
        Activity activity = mContext == null ? null : mContext.getCurrentActivity();
        if (activity instanceof ReactActivity) {
            ((ReactActivity) activity).invokeDefaultOnBackPressed();
            return true;
        }
        return false;
    }
}
