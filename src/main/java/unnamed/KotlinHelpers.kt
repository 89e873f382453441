package unnamed

import java.io.Closeable

// Small Kotlin helpers that BridgeCallHandler calls.

object Equality {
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
  @JvmStatic fun <T> asSet(vararg elements: T) = elements.toSet()
}

object MapFactory {
  @JvmStatic fun <K, V> mapOf(key: K, value: V) = kotlin.collections.mapOf(key to value)
}

object Maps {
  @JvmStatic fun <K, V> mapOf(vararg pairs: Pair<K, V>) = kotlin.collections.mapOf(*pairs)
}

object Strings {
  @JvmStatic fun isBlank(text: CharSequence) = text.isBlank()
}

object TraceSection {
  /** Closes; a failure to close is added to the cause as suppressed. */
  @JvmStatic
  fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    try {
      closeable?.close()
    } catch (closeFailure: Throwable) {
      cause?.addSuppressed(closeFailure) ?: throw closeFailure
    }
  }
}
