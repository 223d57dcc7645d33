// Stand-in for the cast SDK's facade (the SDK service and its receivers are not rebuilt here):
// its settings store, held in memory.
package com.hpplay.sdk.source.common.store;

import java.util.HashMap;
import java.util.Map;

public final class Preference {
  private static final Preference INSTANCE = new Preference();
  private final Map<String, Integer> values = new HashMap<>();

  public static Preference getInstance() {
    return INSTANCE;
  }

  public synchronized int get(String key, int defaultValue) {
    Integer value = values.get(key);
    return value == null ? defaultValue : value;
  }

  public synchronized void put(String key, int value) {
    values.put(key, value);
  }
}
