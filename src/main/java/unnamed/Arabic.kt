/*
 * Sets the Arabic flag by running bridge kind 2 with the flag as its one argument.
 */
package unnamed

object Arabic {
  fun setEnabled(moduleContext: ModuleContext, enabled: Boolean) =
      BridgeCallHandler(moduleContext.module, 2).invoke(arrayOf<Any?>(enabled))
}
