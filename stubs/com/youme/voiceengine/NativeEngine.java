// Stand-in for the cloud voice/video engine and its room server (not rebuilt here):
// the native engine's server mode, kept in the stand-in's settings.
package com.youme.voiceengine;

public final class NativeEngine {
  private NativeEngine() {
  }

  public static void setServerMode(int mode) {
    api.set("setServerMode", mode);
  }
}
