// Stand-in for the SDK's keyed connect input struct.
package com.tutk.IOTC;

public class St_IOTCConnectInput {
    public int authenticationType;
    public String authKey;
    public int timeout;
}
