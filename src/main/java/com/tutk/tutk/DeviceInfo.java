/*
 * A mutable record of one camera: database id, UUID, nickname, UID, viewing login, last snapshot,
 * and integer settings and states. Every field is public and is set only by the constructor or by
 * callers directly.
 */
package com.tutk.tutk;

import android.graphics.Bitmap;

/**
 * A camera as the app lists it: its ids, name, login and settings.
 */
public class DeviceInfo {
    public long DBID;
    public String UUID;
    public String NickName;
    public String UID;
    public String View_Account;
    public String View_Password;
    public Bitmap Snapshot;
    public int EventNotification;
    public int ChannelIndex;
    public String ShowTipsForFormatSDCard;
    public int Type;
    public int AudioFormat;
    public int Online;
    public int Status;
    public int Mode;

    /**
     * Copies each argument, in order, into the field of the same name; nothing is checked, so
     * nulls are kept as given.
     */
    public DeviceInfo(long dbId, String uuid, String nickName, String uid, String viewAccount, String viewPassword,
                      Bitmap snapshot, int eventNotification, int channelIndex, String showTipsForFormatSDCard,
                      int type, int audioFormat, int online, int status, int mode) {
        this.DBID = dbId;
        this.UUID = uuid;
        this.NickName = nickName;
        this.UID = uid;
        this.View_Account = viewAccount;
        this.View_Password = viewPassword;
        this.Snapshot = snapshot;
        this.EventNotification = eventNotification;
        this.ChannelIndex = channelIndex;
        this.ShowTipsForFormatSDCard = showTipsForFormatSDCard;
        this.Type = type;
        this.AudioFormat = audioFormat;
        this.Online = online;
        this.Status = status;
        this.Mode = mode;
    }
}
