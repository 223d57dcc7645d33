// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// its log, written to android.util.Log.
package com.hpplay.sdk.source.log;

import android.util.Log;

public final class SourceLog {
  private SourceLog() {
  }

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void w(String tag, Throwable thrown) {
    Log.w(tag, thrown);
  }
}
