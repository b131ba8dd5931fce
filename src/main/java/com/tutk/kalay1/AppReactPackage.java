/*
 * Registers the app's camera code with React Native, exposing one native module and one view
 * manager to JavaScript.
 */
package com.tutk.kalay1;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tutk.kalay1.modules.TutkCameraViewManager;
import com.tutk.kalay1.viewerManager.TutkCameraView;

import java.util.Arrays;
import java.util.List;

public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // TutkCameraViewManager is registered as a native module, not as a view manager.
        return Arrays.asList(
            new TutkCameraViewManager(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager registered here is TutkCameraView.
        return Arrays.asList(
            new TutkCameraView(reactContext)
        );
    }


}
