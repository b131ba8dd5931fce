// Stand-in for the SDK's extended session info struct, filled by IOTCAPIs.IOTC_Session_Check_Ex.
package com.tutk.IOTC;

public class St_SInfoEx {
    public byte isUseAuthkey;
}
