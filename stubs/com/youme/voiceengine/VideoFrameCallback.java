// Stand-in for the cloud voice/video engine and its room server (not rebuilt here):
// the raw video frame callback, told of each frame in the room.
package com.youme.voiceengine;

public interface VideoFrameCallback {
  void onVideoFrameCallback(String userId, byte[] data, int len, int width, int height, int format, long timestamp);
}
