// Stand-in for the app's shrunk copy of the Kotlin runtime: the lambda base class
// (kotlin.jvm.internal.Lambda under a short name).
package f.y.d;

import kotlin.jvm.internal.Lambda;

public abstract class j<T> extends Lambda<T> {
  public j(int arity) {
    super(arity);
  }
}
