/*
 * Exposes Android actions to JavaScript as a React Native module: it opens the system Wi-Fi
 * settings screen, hands a camera key to TutkCameraHolder to disconnect that device, and switches
 * the current activity in and out of immersive full screen. The two full-screen methods post their
 * work to the UI thread. Apart from the context, it keeps no state between calls.
 */
package com.lib;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.tutk.kalay1.TutkCameraHolder;

import java.util.Objects;

public class DeviceModule extends ReactContextBaseJavaModule {
	private final ReactApplicationContext reactContext;
    public static final String LOG_TAG = "DeviceModule";
	public DeviceModule(ReactApplicationContext reactContext) {
	    super(reactContext);
        this.reactContext = reactContext;
	}
	@Override
	public String getName() {
		// JavaScript looks this module up by the string returned here, so renaming it breaks every
		// script-side caller.
		return "DeviceModule";
	}

	@ReactMethod
    public void openWifiManage()
    {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The screen is started from the foreground activity rather than the application context.
        Activity mActivity = getCurrentActivity();
        mActivity.startActivity(intent);
    }

    @ReactMethod
    public void closeCamera(String key) {
        // 断开设备连接
        Log.e(LOG_TAG, "断开设备连接");
        TutkCameraHolder.onCameraRemoved(key);
    }

    @ReactMethod
    public void enterFullScreen() {
        // React methods run off the main thread, and window decor flags may only be changed on the
        // UI thread, so the work is posted there.
        UiThreadUtil.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
                // The LAYOUT flags keep content laid out as if the bars were already hidden, so
                // the view does not jump; IMMERSIVE_STICKY lets a swipe show the bars briefly,
                // after which they hide again.
                Objects.requireNonNull(getCurrentActivity()).getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                // hide nav bar
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
          }
        );
    }

    @ReactMethod
    public void exitFullScreen() {
        UiThreadUtil.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Replacing the whole flag set with LAYOUT_STABLE alone clears the hide and
                    // immersive flags, so the status and navigation bars come back.
                    Objects.requireNonNull(getCurrentActivity()).getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        );
    }
}
