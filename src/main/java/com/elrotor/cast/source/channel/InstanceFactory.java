package com.elrotor.cast.source.channel;

import f.y.d.j;

/**
 * Each call to b() builds a fresh FlutterMethodNotifier.
 */
final class InstanceFactory extends j<FlutterMethodNotifier> implements f.y.c.a_2<FlutterMethodNotifier> {
  public static final InstanceFactory INSTANCE = new InstanceFactory();

  InstanceFactory() {
    super(0);
  }

  @Override
  public final FlutterMethodNotifier b() {
    return new FlutterMethodNotifier(null);
  }
}
