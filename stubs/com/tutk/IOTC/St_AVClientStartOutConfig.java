// Stand-in for the SDK's AV client start output struct.
package com.tutk.IOTC;

public class St_AVClientStartOutConfig {
    public long server_type;
    public int resend;
}
