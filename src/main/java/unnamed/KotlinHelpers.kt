/*
 * Each helper is a @JvmStatic member, so callers see Kotlin equality, failure and set building as
 * plain static methods.
 */
package unnamed

// Small Kotlin helpers that BridgeCallHandler calls.

object Equality {
  /**
   * Uses ==, so it compares with equals and is null-safe.
   */
  @JvmStatic fun areEqual(first: Any?, second: Any?) = first == second
}

object Preconditions {
  @JvmStatic fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object BridgeErrors {
  /** Fails the bridge call with the code as its message. */
  @JvmStatic fun raise(code: String): Nothing = throw IllegalStateException(code)
}

object Lists {
  /**
   * toSet drops duplicates and keeps first-seen order.
   */
  @JvmStatic fun <T> asSet(vararg elements: T) = elements.toSet()
}
