// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// a receiver as the SDK describes it.
package com.hpplay.sdk.source.browse.api;

public class LelinkServiceInfo {
  private final String name;
  private final String types;
  private final int appId;

  public LelinkServiceInfo(String name, String types, int appId) {
    this.name = name;
    this.types = types;
    this.appId = appId;
  }

  public String getName() {
    return name;
  }

  /** The protocols the receiver speaks, e.g. "Lelink,DLNA". */
  public String getTypes() {
    return types;
  }

  public int getAppId() {
    return appId;
  }

  @Override
  public String toString() {
    return name + " (" + types + ")";
  }
}
