// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// told whether the SDK is bound.
package com.hpplay.sdk.source.api;

public interface IBindSdkListener {
  void onBindCallback(boolean success);
}
