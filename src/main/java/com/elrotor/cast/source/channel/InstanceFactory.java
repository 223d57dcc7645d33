/*
 * Supplies the value for the synchronized lazy in FlutterMethodNotifier, which calls invoke once,
 * so its result becomes the shared notifier.
 */
package com.elrotor.cast.source.channel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Each call to invoke() builds a fresh FlutterMethodNotifier.
 */
final class InstanceFactory extends Lambda<FlutterMethodNotifier> implements Function0<FlutterMethodNotifier> {
  public static final InstanceFactory INSTANCE = new InstanceFactory();

  InstanceFactory() {
    super(0);
  }

  @Override
  public final FlutterMethodNotifier invoke() {
    return new FlutterMethodNotifier(null);
  }
}
