// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// the receiver that a pin code or QR text names.
package com.hpplay.sdk.source.browse.api;

public interface IServiceInfoParseListener {
  void onParseResult(int result, LelinkServiceInfo info);
}
