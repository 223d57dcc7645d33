// Stand-in for the app's shrunk copy of the Kotlin runtime: a lazy value (kotlin.Lazy under a
// short name).
package f;

public interface e_2<T> {
  T getValue();
}
