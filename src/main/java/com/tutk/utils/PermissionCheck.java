package com.tutk.utils;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Used to check the package name so as to prevent the SDK from unauthorized used
 */
public final class PermissionCheck {

    static {
        // The native library must be loaded before checkPackageName is first called, so it is
        // loaded once when the class initializes.
        System.loadLibrary("tutk_media");
    }

    /**
     * Check whether the actual package name is legal
     * @param packageName certified package name
     * @throws UnknownError thrown when package name is illegal
     */
    public static void enforcePackageName(String packageName) {
        // Reflection is used to get the Application without a Context, so this works from any
        // static call site.
        Application application = currentApplication();
        if (application == null) {
            throw new UnknownError("Unknown Application!");
        }
        String realPackageName = application.getPackageName();
        // Only -1 counts as a rejection here, and any other value returned by the native check
        // lets the call pass.
        if (checkPackageName(realPackageName, packageName) == -1) {
            throw new UnknownError("Please use permissible package name!");
        }
    }

    /**
     * Get the currently running application instance
     * @return application instance
     */
    private static Application currentApplication() {
        // Any reflection failure is logged and turned into a null return, which enforcePackageName
        // reports as an unknown application.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method getActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = getActivityThreadMethod.invoke(null);
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            return (Application) getApplicationMethod.invoke(activityThread);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | InvocationTargetException
                | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * JNI native interface for detecting package name
     * @param realPackageName        package name running on device
     * @param permissionPackageName package name assigned for SDK use
     * @return -1 if the package name is not permitted
     */
    private static native int checkPackageName(final String realPackageName, final String permissionPackageName);

}
