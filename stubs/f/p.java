// Stand-in for the app's shrunk copy of the Kotlin runtime: the pair builder (kotlin.TuplesKt.to
// under a short name).
package f;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class p {
  private p() {
  }

  public static <A, B> Pair<A, B> a(A first, B second) {
    return TuplesKt.to(first, second);
  }
}
