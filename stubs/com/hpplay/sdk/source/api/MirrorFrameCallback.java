// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// what the cloud mirror client hands each video frame it receives to.
package com.hpplay.sdk.source.api;

public interface MirrorFrameCallback {
  void onVideoFrame(String userId, byte[] data, int width, int height, int format, long timestamp);
}
