// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// the micro app to start on a receiver.
package com.hpplay.sdk.source.bean;

public class MicroAppInfoBean {
  public String appid;
  public int type;
  public String pluginUrl;
  public String loginInfos;
}
