// Stand-in for the cloud voice/video engine and its room server (not rebuilt here):
// a room member in a member change, a says whether it is present.
package com.youme.voiceengine;

public class g_2 {
  public final boolean a;

  public g_2(boolean present) {
    this.a = present;
  }
}
