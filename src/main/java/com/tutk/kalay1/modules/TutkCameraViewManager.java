/*
 * A native module with no methods of its own, which JavaScript finds by the name getName returns.
 */
package com.tutk.kalay1.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The camera module JavaScript finds beside the TutkCameraView component.
 */
public class TutkCameraViewManager extends ReactContextBaseJavaModule {

    public TutkCameraViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // Must match the name the JavaScript side asks for, or the lookup fails.
        return "TutkCameraViewManager";
    }
}
