// Stand-in for the app's shrunk copy of the Kotlin runtime: the lazy thread-safety mode
// (kotlin.LazyThreadSafetyMode under a short name).
package f;

public enum j {
  SYNCHRONIZED
}
