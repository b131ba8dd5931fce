// Stand-in for react-native-bootsplash: there is no splash screen to show.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
    public static void init(Activity activity) {
    }
}
