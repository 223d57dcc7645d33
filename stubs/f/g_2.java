// Stand-in for the app's shrunk copy of the Kotlin runtime: lazy() (kotlin.LazyKt under a short
// name); hands on to kotlin-stdlib, so the value is made once, on the first getValue().
package f;

import f.y.c.a_2;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class g_2 {
  private g_2() {
  }

  public static <T> e_2<T> a(j mode, a_2<? extends T> initializer) {
    Lazy<T> lazy = LazyKt.lazy(LazyThreadSafetyMode.valueOf(mode.name()), initializer);
    return lazy::getValue;
  }
}
