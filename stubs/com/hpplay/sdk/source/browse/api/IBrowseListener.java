// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// the receivers found while browsing.
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
  void onBrowse(int result, List<LelinkServiceInfo> list);
}
