package com.hpplay.sdk.source.cloud.mirror.youme;

/**
 * Login settings for the cloud mirror: the room and user to join, the room server's address, the
 * audio sample rate and the size of the video sent in.
 */
public class YimConfigBean {
    public String roomID;
    public String userID;
    public String ip;
    public int port;
    public int sampleRate;
    public int inputWidth;
    public int inputHeight;
}
