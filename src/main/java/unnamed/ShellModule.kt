/*
 * Exposes the native engine to JavaScript as the "DughriCallEngine" module, which can emit
 * "diagnosticsChanged" events. OnCreate builds the module context and a coroutine scope, then
 * initializes the stores, the observation controller and the diagnostics monitor. OnDestroy
 * releases them in the opposite direction. Each bridge function hands its arguments to
 * EngineBridgePayloads, Arabic or EngineSettingsMutation. Some functions first call
 * requireContext, so they fail when the module is not live.
 */
package unnamed

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class ShellModule : EngineModuleDefinition() {
  /**
   * Set in OnCreate and nulled in OnDestroy, so requireContext succeeds only between those two
   * callbacks.
   */
  private var moduleContext: ModuleContext? = null
  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling its siblings. The scope
   * runs on the main thread and is cancelled and dropped on destroy.
   */
  private var moduleScope: CoroutineScope? = null

  override fun definition() = ModuleDefinition {
    Name("DughriCallEngine")
    Events("diagnosticsChanged")

    // The four stores receive the app context before the controller and the monitor are
    // initialized with this module.
    OnCreate {
      moduleContext = ModuleContext(this@ShellModule)
      moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
      CallLogBufferStore.initialize(appContext)
      BlockedHistoryStore.initialize(appContext)
      AppDiagnostics.initialize(appContext)
      ObservationPolicyStore.initialize(appContext)
      ObservationSessionController.initialize(this@ShellModule)
      DiagnosticsMonitor.initialize(this@ShellModule)
    }

    // Each return to the foreground runs initialize again and then reconcile, tagged with the
    // reason "foreground".
    OnActivityEntersForeground {
      ObservationSessionController.initialize(this@ShellModule)
      ObservationSessionController.reconcile("foreground")
    }

    // Tears down in reverse of OnCreate: monitor, controller, then the scope, and last the context
    // so later guarded calls fail.
    OnDestroy {
      DiagnosticsMonitor.release(this@ShellModule)
      ObservationSessionController.release(this@ShellModule)
      moduleScope?.cancel()
      moduleScope = null
      moduleContext = null
    }

    Function("getSnapshot") {
      // The result is discarded; the call only makes getSnapshot throw IllegalStateException when
      // no context is set.
      requireContext()
      EngineBridgePayloads.snapshot()
    }

    Function("getArabic") {
      requireContext()
      EngineBridgePayloads.arabic()
    }

    // Unlike getSnapshot, this one has no requireContext guard, so it runs even without a context.
    Function("getSubscriptionStatus") {
      EngineBridgePayloads.subscriptionStatus()
    }

    Function("beginSubscriptionRequest") { forceNew: Boolean ->
      EngineBridgePayloads.beginSubscriptionRequest(forceNew)
    }

    Function("completeSubscriptionRequest") {
        subscriberId: String,
        signature: String,
        flagsMask: Int ->
      EngineBridgePayloads.completeSubscriptionRequest(subscriberId, signature, flagsMask)
    }

    Function("getAppPreferences") {
      EngineBridgePayloads.appPreferences()
    }

    Function("setAppPreferences") { payloadJson: String ->
      EngineBridgePayloads.mutateAppPreferences(payloadJson)
    }

    // Unlike the guarded functions, the context here is passed on to Arabic.setEnabled, not just
    // checked.
    Function("setArabic") { enabled: Boolean ->
      Arabic.setEnabled(requireContext(), enabled)
    }

    Function(
        "setEngineSettings"
    ) { requireBetaOptIn: Boolean, requireScreeningRole: Boolean, requireCallLogAccess: Boolean, requireNativeShield: Boolean, requireShizukuShield: Boolean, callLogFilter: String? ->
      EngineBridgePayloads.mutateEngineSettings(
          EngineSettingsMutation(
              requireBetaOptIn = requireBetaOptIn,
              requireScreeningRole = requireScreeningRole,
              requireCallLogAccess = requireCallLogAccess,
              requireNativeShield = requireNativeShield,
              requireShizukuShield = requireShizukuShield,
              callLogFilter = callLogFilter,
          )
      )
    }

    Function("startObservation") {
      EngineBridgePayloads.startObservation(this@ShellModule)
    }

    Function("stopObservation") {
      EngineBridgePayloads.stopObservation(this@ShellModule)
    }

    Function("requestScreeningRole") {
      EngineBridgePayloads.requestScreeningRole(this@ShellModule)
    }

    Function("openOverlaySettings") {
      EngineBridgePayloads.openOverlaySettings(this@ShellModule)
    }

    Function("dismissOverlay") {
      EngineBridgePayloads.dismissOverlay(this@ShellModule)
    }

    // phoneNumber is trimmed of surrounding whitespace before it reaches the payload builder.
    Function(
        "showOverlayProbe"
    ) { phoneNumber: String, showActions: Boolean, lowConfidence: Boolean ->
      EngineBridgePayloads.showOverlayProbe(
          moduleContext = this@ShellModule,
          phoneNumber = phoneNumber.trim(),
          showActions = showActions,
          lowConfidence = lowConfidence,
      )
    }

    // target is trimmed the same way before launching.
    Function("launchWhatsAppTest") {target: String, preferWhatsAppBusiness: Boolean ->
      EngineBridgePayloads.launchWhatsAppTest(
          this@ShellModule,
          target.trim(),
          preferWhatsAppBusiness,
      )
    }

    // Guarded like getSnapshot, so probing throws before OnCreate or after OnDestroy.
    Function("probeCallLog") {
      requireContext()
      EngineBridgePayloads.callLogProbe()
    }

    Function("getPermissions") {
      EngineBridgePayloads.permissions(this@ShellModule)
    }

    Function("getDiagnostics") {
      EngineBridgePayloads.diagnostics(this@ShellModule)
    }

    Function("clearDiagnostics") {
      EngineBridgePayloads.clearDiagnostics(this@ShellModule)
    }
  }

  // Context captured in OnCreate; fails if the module has not been created yet.
  override fun requireContext(): ModuleContext {
    return checkNotNull(moduleContext)
  }
}
