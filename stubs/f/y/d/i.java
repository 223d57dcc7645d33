// Stand-in for the app's shrunk copy of the Kotlin runtime (kotlin.jvm.internal.Intrinsics under a
// short name); hands each call on to kotlin-stdlib.
package f.y.d;

import kotlin.jvm.internal.Intrinsics;

public final class i {
  private i() {
  }

  /** Equality of two possibly null values. */
  public static boolean a(Object first, Object second) {
    return Intrinsics.areEqual(first, second);
  }

  /** Throws when an expression that must not be null is null. */
  public static void a(Object value, String expression) {
    Intrinsics.checkNotNullExpressionValue(value, expression);
  }

  public static void b() {
    Intrinsics.throwNpe();
  }

  /** Throws when a parameter that must not be null is null. */
  public static void d(Object value, String paramName) {
    Intrinsics.checkNotNullParameter(value, paramName);
  }

  public static void e(String propertyName) {
    Intrinsics.throwUninitializedPropertyAccessException(propertyName);
  }
}
