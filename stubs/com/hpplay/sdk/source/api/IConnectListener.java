// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// told of connects and disconnects, with the disconnect type and extra codes.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {
  void onConnect(LelinkServiceInfo serviceInfo, int extra);

  void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra);
}
