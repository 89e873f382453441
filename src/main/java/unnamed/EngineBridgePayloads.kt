/*
 * Each function builds a BridgeCallHandler for one kind, passes its arguments positionally in the
 * order shown, and returns the handler's result. Observation start and stop go to
 * ObservationSessionController instead. When neither an explicit module nor a registered one
 * exists, checkNotNull throws IllegalStateException.
 */
package unnamed

/**
 * The bodies of ShellModule's bridge calls, each one BridgeCallHandler kind. Calls that are handed
 * no module run on the module that ObservationSessionController has registered.
 */
object EngineBridgePayloads {
  /**
   * An explicit module wins. Otherwise the module registered by ObservationSessionController is
   * used.
   */
  private fun run(module: EngineModuleDefinition?, kind: Int, vararg arguments: Any?): Any? =
      BridgeCallHandler(checkNotNull(module ?: ObservationSessionController.module), kind)
          .invoke(arguments)

  fun snapshot() = run(null, 9)

  /**
   * Reads the "arabic" key straight from the phase0 preference file, without the bridge, and
   * defaults to false. statusSnapshot reads a key of the same name from the engine-settings file.
   */
  fun arabic() = EngineModuleDefinition.requireModuleContext(
      checkNotNull(ObservationSessionController.module)).languagePreferences.getBoolean("arabic", false)

  fun subscriptionStatus() = run(null, 11)

  fun beginSubscriptionRequest(forceNew: Boolean) = run(null, 6, forceNew)

  fun completeSubscriptionRequest(challengeId: String, responseBody: String, statusCode: Int) =
      run(null, 7, challengeId, responseBody, statusCode)

  fun appPreferences() = run(null, 12)

  fun mutateAppPreferences(payloadJson: String) = run(null, 1, payloadJson)

  /**
   * The six fields are passed positionally, so reordering them here changes what kind 3 receives.
   */
  fun mutateEngineSettings(mutation: EngineSettingsMutation) = with(mutation) {
    run(null, 3, requireBetaOptIn, requireScreeningRole, requireCallLogAccess, requireNativeShield,
        requireShizukuShield, callLogFilter)
  }

  /**
   * Registers the module and sets the stored policy to observing before reconciling. The result is
   * the reconciled state word, or null without a module.
   */
  fun startObservation(module: EngineModuleDefinition) = ObservationSessionController.start(module)

  fun stopObservation(module: EngineModuleDefinition) = ObservationSessionController.stop(module)

  fun requestScreeningRole(module: EngineModuleDefinition) = run(module, 15)

  fun openOverlaySettings(module: EngineModuleDefinition) = run(module, 16)

  fun dismissOverlay(module: EngineModuleDefinition) = run(module, 17)

  fun showOverlayProbe(
      moduleContext: EngineModuleDefinition,
      phoneNumber: String,
      showActions: Boolean,
      lowConfidence: Boolean,
  ) = run(moduleContext, 4, phoneNumber, showActions, lowConfidence)

  fun launchWhatsAppTest(module: EngineModuleDefinition, target: String, preferBusiness: Boolean) =
      run(module, 5, target, preferBusiness)

  fun callLogProbe() = run(null, 8)

  fun permissions(module: EngineModuleDefinition) = run(module, 10)

  fun diagnostics(module: EngineModuleDefinition) = run(module, 13)

  fun clearDiagnostics(module: EngineModuleDefinition) = run(module, 14)
}

/**
 * callLogFilter may be null. Every other field is a required flag.
 */
data class EngineSettingsMutation(
    val requireBetaOptIn: Boolean,
    val requireScreeningRole: Boolean,
    val requireCallLogAccess: Boolean,
    val requireNativeShield: Boolean,
    val requireShizukuShield: Boolean,
    val callLogFilter: String?,
)
