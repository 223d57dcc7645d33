// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// the pass-through listener, whose callbacks a user overrides as needed.
package com.hpplay.sdk.source.api;

public abstract class IRelevantInfoListener {
  public void onResult(String result) {
  }

  public void onReverseInfoResult(int infoType, String content) {
  }

  public void onSendRelevantInfoResult(int relevantInfoType, String targetVersion) {
  }
}
