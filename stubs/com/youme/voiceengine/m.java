// Stand-in for the cloud voice/video engine and its room server (not rebuilt here):
// the engine's event callback.
package com.youme.voiceengine;

public interface m {
  void onEvent(int event, int error, String roomId, Object param);

  void onMemberChange(String roomId, g_2[] members, boolean isUpdate);

  void onAVStatistic(int type, String userId, int value);

  void onAVStatisticNew(int type, String userId, int value, String param);

  void onBroadcast(int broadcastType, String fromUsername, String roomId, String content, String bodyBinary);

  void onTranslateTextComplete(int errorCode, int requestId, String text, int srcLang, int destLang);

  void onRequestRestAPI(int requestId, int errorCode, String query, String result);
}
