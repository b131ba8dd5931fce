/*
 * Pairs a channel index with a display name; select starts true.
 */
package com.tutk.IOTC;

public class ChannelName
{
    public int channelIndex;
    public String channelName;
    public boolean select = true;

    public ChannelName(int index, String name)
    {
        channelIndex = index;
        channelName = name;
    }
}
