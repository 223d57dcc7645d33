// Stand-in for the app's shrunk copy of the Kotlin runtime: the function of no arguments
// (kotlin.jvm.functions.Function0 under a short name, invoked as b()).
package f.y.c;

import kotlin.jvm.functions.Function0;

public interface a_2<T> extends Function0<T> {
  T b();

  @Override
  default T invoke() {
    return b();
  }
}
