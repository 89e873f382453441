/*
 * Shares one registered module and one call-state callback across the process. start and stop
 * write the wanted policy to ObservationPolicyStore and then reconcile. reconcile registers,
 * unregisters or reports a missing permission, records the outcome in diagnostics, and notifies
 * the module's listener. The callback updates callState, which drives the snapshot's idle flag.
 * release drops the callback and the module, so reconcile returns null until a module is set
 * again.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

/** Keeps the phone's call-state callback registered while the observation policy asks for it. */
object ObservationSessionController {
  /**
   * Read by EngineBridgePayloads for calls that are given no module.
   */
  var module: EngineModuleDefinition? = null
    private set

  private var telephony: TelephonyManager? = null
  private var callback: TelephonyCallback? = null
  private var callState = TelephonyManager.CALL_STATE_IDLE

  /** The last call state that observation saw is idle, also when none was seen. */
  val idle get() = callState == TelephonyManager.CALL_STATE_IDLE

  fun initialize(module: EngineModuleDefinition) {
    this.module = module
  }

  fun release(module: EngineModuleDefinition) {
    unregister()
    this.module = null
  }

  fun start(module: EngineModuleDefinition): String? {
    initialize(module)
    ObservationPolicyStore.observing = true
    return reconcile("start")
  }

  fun stop(module: EngineModuleDefinition): String? {
    initialize(module)
    ObservationPolicyStore.observing = false
    return reconcile("stop")
  }

  fun reconcile(reason: String): String? {
    // Without a module, nothing is recorded or notified.
    val moduleContext = EngineModuleDefinition.requireModuleContext(module ?: return null)
    val context = moduleContext.context
    val state = when {
      // Policy is checked before permission, so stopping always unregisters, even when the
      // permission was never granted.
      !ObservationPolicyStore.observing -> "stopped".also { unregister() }
      context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
          PackageManager.PERMISSION_GRANTED -> "needs-permission"
      else -> "observing".also { register(moduleContext) }
    }
    // Recorded as state plus reason, for example "observing (start)" or "stopped (stop)".
    AppDiagnostics.record("observation", "$state ($reason)")
    moduleContext.notifyChanged()
    return state
  }

  private fun register(moduleContext: ModuleContext) {
    // Makes repeated reconciles idempotent, so only one callback is ever registered.
    if (callback != null) return
    val listener = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
      override fun onCallStateChanged(state: Int) {
        callState = state
        // The call-state constants are 0, 1 and 2, which index idle, ringing and offhook.
        AppDiagnostics.record("callState", arrayOf("idle", "ringing", "offhook")[state])
        moduleContext.notifyChanged()
      }
    }
    val context = moduleContext.context
    telephony = context.getSystemService(TelephonyManager::class.java)!!.also {
      // Callbacks run on the main executor, so they fire when the main looper runs.
      it.registerTelephonyCallback(context.mainExecutor, listener)
    }
    callback = listener
  }

  private fun unregister() {
    callback?.let { telephony?.unregisterTelephonyCallback(it) }
    callback = null
    // Reset so idle reads true once observation has stopped.
    callState = TelephonyManager.CALL_STATE_IDLE
  }
}
