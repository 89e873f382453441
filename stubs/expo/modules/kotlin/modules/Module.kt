// Stand-in for Expo's module API (expo-modules-core), which the Expo runtime on the phone provides.
// Only what ShellModule calls, and what a host needs to run its definition: the lifecycle blocks
// and each function by name with an argument array.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it runs the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  /** Hands the event to the host. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)

  // Member extensions, so that the builder's own no-argument Function wins for a lambda without
  // parameters.
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) =
      function(name) { body(it[0] as P0) }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> R) =
      function(name) { body(it[0] as P0, it[1] as P1) }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1, P2> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2) -> R) =
      function(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1, P2, P3, P4, P5> ModuleDefinitionBuilder.Function(
      name: String,
      body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = function(name) {
    // Unlike Expo, argument count and types go unchecked; too few throw an index error.
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  private var onCreate: () -> Unit = {}
  private var onForeground: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  // Expo records this as the module's name; here it is dropped.
  fun Name(name: String) {}

  // Expo registers these sendable events; here nothing is kept.
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <R> Function(name: String, body: () -> R) = function(name) { body() }

  fun function(name: String, body: (Array<out Any?>) -> Any?) {
    functions[name] = body
  }

  fun create() = onCreate()

  fun enterForeground() = onForeground()

  fun destroy() = onDestroy()

  /** Runs a function by name; a name that nothing registers fails. */
  fun call(name: String, arguments: Array<out Any?>): Any? =
      checkNotNull(functions[name]) { "no function $name" }(arguments)
}
