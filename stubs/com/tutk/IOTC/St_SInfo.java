// Stand-in for the SDK's session info struct, filled by IOTCAPIs.IOTC_Session_Check.
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
}
