// Stand-in for the cloud voice/video engine and its room server (not rebuilt here):
// the engine's hold on the application context, taken before init and let go at release.
package com.youme.voiceengine.o;

import android.content.Context;

public final class a_2 {
  private static Context context;

  private a_2() {
  }

  public static void a(Context appContext) {
    context = appContext.getApplicationContext();
  }

  public static void a() {
    context = null;
  }
}
