/*
 * Hosts the React Native UI and sets up the TUTK camera SDK. onCreate applies the IOTC session
 * keep-alive timeout, auto wake-up and master region once. onResume starts SDK initialization with
 * the license keys again each time the activity comes to the foreground. Configuration changes are
 * resent as an "onConfigurationChanged" broadcast for other components to receive. The static
 * lists hold camera, device and channel state for the whole process, and the empty protected
 * callbacks are hooks that subclasses may override.
 */
package com.tutk.kalay1;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.tutk.CameraAllChannel;
import com.tutk.tutk.DeviceInfo;
import com.tutk.tutk.camera.MyCamera;
import com.tutk.utils.LogUtils;
import com.tutk.utils.TK_Listener;
import com.zoontek.rnbootsplash.RNBootSplash;

import expo.modules.ReactActivityDelegateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends  ReactActivity {
    private static final String TAG = "MainActivity";
    /**
     * These callbacks do nothing here and are only useful when overridden.
     */
    protected void connectionStateCnnected(boolean isSiri, String UID){};
    protected void connectionStateCnnecting(boolean isSiri){};
    protected void connectionStateConnectFailed(boolean isSiri){};
    protected void connectionStateDisconnected(boolean isSiri){};
    protected void connectionStateTimeOut(boolean isSiri){};
    protected void connectionStateUnknownDevice(boolean isSiri){};
    protected void connectionStateWrongPassword(boolean isSiri){};
    protected void getIotypeUserIpcamFormatextstorageResp(byte[] data){};
    protected void getIotypeUserIpcamDevinfoResp(MyCamera camera, DeviceInfo deviceInfo, byte[] data){};
    protected void getIotypeUserIpcamSetPasswordResp(MyCamera camera, DeviceInfo deviceInfo, byte[] data){};

    /**
     * These lists are static, so they outlive a recreated activity; only DeviceList is wrapped for
     * synchronized access.
     */
    public static List<MyCamera> CameraList = new ArrayList<>();
    public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    public static ArrayList<CameraAllChannel> AllChannelArrayList = new ArrayList<CameraAllChannel>();
    private Handler handler = null;
    private final int HANDLER_SHOW_WAIT_DIALOG = 100;

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The default delegate is wrapped so Expo modules can hook into the activity, and the
        // new-architecture flag comes from BuildConfig.
        return new ReactActivityDelegateWrapper(this, BuildConfig.IS_NEW_ARCHITECTURE_ENABLED, new DefaultReactActivityDelegate(this, this.getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled(), DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // 发送一个广播
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        // Any receiver registered for the "onConfigurationChanged" action gets the new
        // Configuration as the "newConfig" extra.
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RNBootSplash.init(this); // 初始化 BootSplash
        // Passing null drops the saved state, so a recreated activity starts fresh instead of
        // restoring fragments from the previous instance.
        super.onCreate(null);//取消保存Fragment状态
        // Debug logging is switched on whatever the BuildConfig logging flags say.
        LogUtils.setDebugMode(true);
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20); // 设置连接保活超时时间
        IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1); // 打开自动发送唤醒包
        MyCamera.TK_setMasterRegion(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, SDK initialization is requested again each time the
        // user returns to the app.
        initTutkCamera();
    }

    public void initTutkCamera(){
        Log.e(TAG, "初始化TUTK");

        MyCamera.TK_initIOTCWithLicenseKey(getApplicationContext(), BuildConfig.privateKey, BuildConfig.sdkKey, new TK_Listener() {
            @Override
            public void success() {
                Log.i(TAG, "IOTCamera初始化成功");
            }
            @Override
            public void failure(int errorCode) {
                Log.e(TAG, "IOTCamera初始化失败，error = "+ errorCode);
                // The listener's thread is not assumed to be the UI thread, so the failure
                // handling is posted to it before touching activity state.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        licenseKeyFailed();
                    }
                });
            }

            @Override
            public void doInBackground() {
                Log.e(TAG, "doInBackground");

            }
        });

    }
    // license key 初始化失败
    private void licenseKeyFailed(){
        // The failure is only logged when the activity is not already finishing.
        if (!isFinishing()) {
            Log.e(TAG, "licenseKeyFailed");
        }
    }

    // Android 11 及以下：返回键时优先将任务移到后台
    @Override
    public void invokeDefaultOnBackPressed() {
      // On API 30 and lower, back moves the whole task to the background; moveTaskToBack(false)
      // returns false when this activity is not the task root, and then normal back handling runs.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        if (!moveTaskToBack(false)) {
          super.invokeDefaultOnBackPressed();
        }
        return;
      }
      super.invokeDefaultOnBackPressed();
    }

    /**
     *   Returns the name of the main component registered from JavaScript. This is used to schedule
     *   rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // This name must match the component registered on the JavaScript side, or nothing is
        // rendered.
        return "RNProject70";
    }
}
