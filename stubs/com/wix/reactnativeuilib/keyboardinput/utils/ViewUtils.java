// Stand-in for react-native-ui-lib's keyboard-input ViewUtils.
package com.wix.reactnativeuilib.keyboardinput.utils;

import android.app.Activity;
import android.view.Window;

import com.facebook.react.ReactActivity;

public class ViewUtils {
    /** The window of the activity in front, or null when none is. */
    public static Window getWindow() {
        Activity activity = ReactActivity.getResumedActivity();
        return activity == null ? null : activity.getWindow();
    }
}
