// Stand-in for the SDK's LAN search result: one camera found on the local network.
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
}
