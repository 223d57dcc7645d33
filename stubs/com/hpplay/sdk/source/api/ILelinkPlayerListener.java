// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// the player events a receiver reports.
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
  void onLoading();

  void onStart();

  void onPause();

  void onCompletion();

  void onStop();

  void onSeekComplete(int position);

  void onInfo(int type, int extra);

  void onInfo(int type, String msg);

  void onError(int what, int extra);

  void onVolumeChanged(float percent);

  void onPositionUpdate(long duration, long position);
}
