// Stand-in for the SDK's native licence call. No licence is accepted here: the check stays in
// force.
package com.tutk.IOTC;

public class TUTKGlobalAPIs {
    public static final int TUTK_ER_INVALID_LICENSE_KEY = -10;

    public static int TUTK_SDK_Set_License_Key(String key) {
        return TUTK_ER_INVALID_LICENSE_KEY;
    }
}
