// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// its common log, written to android.util.Log.
package com.hpplay.common.log;

import android.util.Log;

public final class LeLog {
  private LeLog() {
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }
}
