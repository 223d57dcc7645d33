// Stand-in for the app's shrunk copy of the Kotlin runtime: the constructor marker
// (kotlin.jvm.internal.DefaultConstructorMarker under a short name). Callers pass null.
package f.y.d;

public final class g_2 {
  private g_2() {
  }
}
