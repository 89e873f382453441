/*
 * Gives BridgeCallHandler one fixed way to reach a module's event sender, its Expo AppContext and
 * its ModuleContext. Subclasses supply the ModuleContext through requireContext.
 */
package unnamed

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

/** The Expo module as BridgeCallHandler sees it: its events, its host context and its ModuleContext. */
abstract class EngineModuleDefinition : Module() {
  /**
   * Created on first access and kept afterwards. It forwards each emit to the module's sendEvent.
   */
  @JvmField val eventEmitter: Lazy<EventEmitter?> = lazy { EventEmitter(::sendEvent) }

  fun appContext(): AppContext = appContext

  protected abstract fun requireContext(): ModuleContext

  companion object {
    /**
     * Static entry point, so callers outside the class hierarchy can reach the protected
     * requireContext.
     */
    @JvmStatic
    fun requireModuleContext(module: EngineModuleDefinition) = module.requireContext()
  }
}

fun interface EventEmitter {
  fun emit(name: String, body: Map<String, Any?>)
}
