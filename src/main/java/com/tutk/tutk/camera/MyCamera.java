package com.tutk.tutk.camera;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.tutk.tools.DefaultCommand;

/**
 * The app's camera: a Camera with its name and login, and the device commands the camera view
 * sends. Each command is an IOCtrl whose reply type is its request type plus one.
 */
public class MyCamera extends Camera {
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x320;
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 0x372;
    public static final int IOTYPE_USER_IPCAM_TEMPERATURE_REQ = 0x5068;
    /**
     * Written in decimal, unlike the others; its reply, 8263, is this value plus one.
     */
    public static final int IOTYPE_USER_IPCAM_UPGRADE_ONLINE_REQ = 8262;
    private static final int TEMPERATURE_GET = 0;
    private static final int TEMPERATURE_SET = 1;

    public boolean bIsInLive;
    public int LastAudioMode;

    /**
     * nickName and uid are not stored here; only the login is set.
     */
    public MyCamera(String nickName, String uid, String account, String password) {
        setUserName(account);
        setPassword(password);
    }

    /** Asks for the channel's video mode (reply 883). */
    public void TK_commandGetVideoModeReq(int channel) {
        // 8 bytes: the channel little-endian in bytes 0 to 3, the rest zero.
        byte[] data = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, data, 0, 4);
        TK_sendIOCtrlToChannel(channel, IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, data);
    }

    /** Sets the channel's stream quality level (reply 801). */
    public void TK_commandSetQVGAWithLevel(int channel, int level) {
        byte[] data = new byte[8];
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, data, 0, 4);
        // Only byte 4 holds the level, so it must fit in 0 to 255. For example, 258 is sent as 2.
        data[4] = (byte) level;
        TK_sendIOCtrlToChannel(channel, IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, data);
    }

    /** Asks for the temperature settings and reading (reply 0x5069). */
    public void TK_getTemp() {
        // A get sends state and temperature as 0.
        TK_sendIOCtrlToChannel(DEFAULT_AV_CHANNEL, IOTYPE_USER_IPCAM_TEMPERATURE_REQ, temperatureRequest(TEMPERATURE_GET, 0, 0));
    }

    /** Switches the temperature control and sets its target (reply 0x5069). */
    public void TK_controlTemp(int state, int temperature) {
        TK_sendIOCtrlToChannel(DEFAULT_AV_CHANNEL, IOTYPE_USER_IPCAM_TEMPERATURE_REQ, temperatureRequest(TEMPERATURE_SET, state, temperature));
    }

    /** Laid out like the reply: cmd at 4, switch at 8, temperature at 12. */
    private static byte[] temperatureRequest(int cmd, int state, int temperature) {
        // Bytes 0 to 3 and 16 to 19 are always zero.
        byte[] data = new byte[20];
        System.arraycopy(Packet.intToByteArray_Little(cmd), 0, data, 4, 4);
        System.arraycopy(Packet.intToByteArray_Little(state), 0, data, 8, 4);
        System.arraycopy(Packet.intToByteArray_Little(temperature), 0, data, 12, 4);
        return data;
    }

    /** Asks which firmware versions the device has and may get (reply 8263, type 0). */
    public void TK_commandOTACheckVersion() {
        TK_sendIOCtrlToChannel(DEFAULT_AV_CHANNEL, IOTYPE_USER_IPCAM_UPGRADE_ONLINE_REQ, DefaultCommand.SMsgAVIoctrlSetUpgradeOnlineReq.parseContent(0));
    }

    /** Sets the server the device upgrades from (reply 8263, type 4). */
    public void TK_commandSetOTAServerPath(String url) {
        TK_sendIOCtrlToChannel(DEFAULT_AV_CHANNEL, IOTYPE_USER_IPCAM_UPGRADE_ONLINE_REQ, DefaultCommand.SMsgAVIoctrlSetUpgradeOnlineReq.parseSetServerPath(url));
    }

    /** Starts the upgrade the last version check offered (reply 8263). */
    public void TK_commandOTAUpgrade(int upgrade) {
        // upgrade goes in the same field that the version check fills with 0.
        TK_sendIOCtrlToChannel(DEFAULT_AV_CHANNEL, IOTYPE_USER_IPCAM_UPGRADE_ONLINE_REQ, DefaultCommand.SMsgAVIoctrlSetUpgradeOnlineReq.parseContent(upgrade));
    }
}
