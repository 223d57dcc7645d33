/*
 * Keeps the running application and a main-thread Handler in static fields, both set in onCreate,
 * so any code can reach the app context and post toasts from any thread. The companion accessors
 * throw instead of returning null if they are read before onCreate has run.
 */
package com.elrotor.cast.source;

import android.os.Handler;
import android.os.Looper;

import io.flutter.app.FlutterApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SourceApplication extends FlutterApplication {

  private static SourceApplication sApplication;
  private static Handler sHandler;
  public static final SourceApplication getInstance() {
    return sApplication;
  }

  public static final Handler getHandler() {
    return sHandler;
  }

  public static final Companion Companion = new Companion(null);

  public static final class Companion {

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public final SourceApplication getApplication() {
      SourceApplication application = getInstance();
      // Null means onCreate has not run yet, so an uninitialized-property exception is thrown
      // rather than handing back null.
      if (application == null) {
        Intrinsics.throwUninitializedPropertyAccessException("sApplication");
        throw null;
      }
      return application;
    }

    public final void showToast(String message) {
      Handler handler = getHandler();
      if (handler == null) {
        Intrinsics.throwUninitializedPropertyAccessException("sHandler");
        throw null;
      }
      // The toast is built on the main looper whatever thread calls showToast, so SDK callback
      // threads can use it.
      handler.post(new ToastRunnable(message));
    }
  }


  @Override
  public void onCreate() {
    super.onCreate();
    sHandler = new Handler(Looper.getMainLooper());
    sApplication = this;
    onAppReady();
  }

  public final void onAppReady() {
  }

}
