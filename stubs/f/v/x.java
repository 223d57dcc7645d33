// Stand-in for the app's shrunk copy of the Kotlin runtime: the map builders
// (kotlin.collections.MapsKt under a short name).
package f.v;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class x {
  private x() {
  }

  public static <K, V> Map<K, V> a(Pair<? extends K, ? extends V> pair) {
    return MapsKt.mapOf(pair);
  }

  @SafeVarargs
  public static <K, V> Map<K, V> b(Pair<? extends K, ? extends V>... pairs) {
    return MapsKt.mapOf(pairs);
  }

  @SafeVarargs
  public static <K, V> Map<K, V> c(Pair<? extends K, ? extends V>... pairs) {
    return MapsKt.mutableMapOf(pairs);
  }
}
