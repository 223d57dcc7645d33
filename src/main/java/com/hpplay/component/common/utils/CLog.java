/*
 * Static forwarders to android.util.Log, one for each level the components use, which pass the tag
 * and message on unchanged.
 */
package com.hpplay.component.common.utils;

import android.util.Log;

/**
 * The components' log, written to android.util.Log.
 */
public final class CLog {
    private CLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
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
