// Stand-in for the app's shrunk copy of the Kotlin runtime: CharSequence.contains with its default
// arguments (kotlin.text.StringsKt under a short name).
package f.b0;

import kotlin.text.StringsKt;

public final class c_2 {
  private c_2() {
  }

  /** Bit 2 of defaultsMask means ignoreCase was left to its default, false. */
  public static boolean a(CharSequence text, CharSequence other, boolean ignoreCase, int defaultsMask,
      Object marker) {
    return StringsKt.contains(text, other, (defaultsMask & 2) == 0 && ignoreCase);
  }
}
