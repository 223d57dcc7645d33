/*
 * Carries one message to the main thread, where run shows it as a short toast on the application
 * context, throwing if the application was never created.
 */
package com.elrotor.cast.source;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

final class ToastRunnable implements Runnable {

  final String message;
  ToastRunnable(String message) {
    this.message = message;
  }

  @Override
  public final void run() {
    SourceApplication application = SourceApplication.getInstance();
    if (application == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sApplication");
      throw null;
    }
    Toast.makeText(application, this.message, Toast.LENGTH_SHORT).show();
  }
}
