/*
 * Supplies an empty Flipper setup hook that ignores both of its arguments.
 */
package com.tutk.kalay1;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {

  }
}
