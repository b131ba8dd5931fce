/*
 * Starts the React Native host with the app's view package and the device package. Developer
 * support follows the build's DEBUG flag. onCreate hands the host's instance manager to the
 * Flipper initialiser once the application is created.
 */
package com.tutk.kalay1;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lib.DevicePackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native host of the app: its packages are the camera view and the device module.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package listed here has its modules and views registered with React Native; one
            // missing from the list is not reachable from JavaScript.
            return Arrays.<ReactPackage>asList(new AppReactPackage(), new DevicePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReactNativeFlipper.initializeFlipper(this, mReactNativeHost.getReactInstanceManager());
    }
}
