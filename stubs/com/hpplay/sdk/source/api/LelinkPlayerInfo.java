// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// what to play or mirror on which receiver.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.bean.MicroAppInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.HashMap;
import java.util.Map;

public class LelinkPlayerInfo {
  private LelinkServiceInfo lelinkServiceInfo;
  private MicroAppInfoBean microAppInfoBean;
  private int type;
  private boolean mirrorAudioEnable;
  private int bitRateLevel;
  private int resolutionLevel;
  private final Map<Integer, Object[]> options = new HashMap<>();

  public LelinkServiceInfo getLelinkServiceInfo() {
    return lelinkServiceInfo;
  }

  public void setLelinkServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
    this.lelinkServiceInfo = lelinkServiceInfo;
  }

  public MicroAppInfoBean getMicroAppInfoBean() {
    return microAppInfoBean;
  }

  public void setMicroAppInfoBean(MicroAppInfoBean microAppInfoBean) {
    this.microAppInfoBean = microAppInfoBean;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setOption(int option, Object... values) {
    options.put(option, values);
  }

  /** The first value set for the option, or null. */
  public Object getOption(int option) {
    Object[] values = options.get(option);
    return values == null || values.length == 0 ? null : values[0];
  }

  public boolean isMirrorAudioEnable() {
    return mirrorAudioEnable;
  }

  public void setMirrorAudioEnable(boolean mirrorAudioEnable) {
    this.mirrorAudioEnable = mirrorAudioEnable;
  }

  public int getBitRateLevel() {
    return bitRateLevel;
  }

  public void setBitRateLevel(int bitRateLevel) {
    this.bitRateLevel = bitRateLevel;
  }

  public int getResolutionLevel() {
    return resolutionLevel;
  }

  public void setResolutionLevel(int resolutionLevel) {
    this.resolutionLevel = resolutionLevel;
  }
}
