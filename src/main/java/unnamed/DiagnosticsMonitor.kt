/*
 * Connects a module's change notifications to an event. initialize installs a listener that passes
 * the result of bridge kind 13 (what diagnostics() returns) to kind 0, and it routes the licence
 * store's change callback into the same notifyChanged path. release clears both, so nothing is
 * emitted after destroy.
 */
package unnamed

/** Emits diagnosticsChanged, with the diagnostics snapshot, on each change of the module's state. */
object DiagnosticsMonitor {
  fun initialize(module: EngineModuleDefinition) {
    val moduleContext = EngineModuleDefinition.requireModuleContext(module)
    moduleContext.listener = {
      BridgeCallHandler(module, 0).invoke(BridgeCallHandler(module, 13).invoke(null))
    }
    moduleContext.subscription.onChanged = ChangeCallback(moduleContext::notifyChanged)
  }

  fun release(module: EngineModuleDefinition) {
    val moduleContext = EngineModuleDefinition.requireModuleContext(module)
    moduleContext.listener = null
    moduleContext.subscription.onChanged = null
  }
}
