/*
 * Holds one module's Android state for a session, built from the Expo react context: two
 * preference files, the licence store shared per application context, and the overlay lock. It
 * turns them into the status, permission and diagnostics maps the bridge returns. Changes go out
 * through notifyChanged to whatever listener is set; with none set, they do nothing.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/** The module's state between OnCreate and OnDestroy. */
class ModuleContext(@JvmField val module: EngineModuleDefinition) {
  /**
   * Throws IllegalStateException when the AppContext has no react context.
   */
  @JvmField val context = checkNotNull(module.appContext().contextHolder.reactContext())
  @JvmField val settings = context.getSharedPreferences("engine-settings", Context.MODE_PRIVATE)
  @JvmField val languagePreferences = context.getSharedPreferences("phase0", Context.MODE_PRIVATE)
  /**
   * The same ModuleScope is returned for every ModuleContext on one application context, so
   * licence state outlives this object.
   */
  @JvmField val subscription = ModuleScope.provider.get(context)
  @JvmField val lock = OverlayLock(context)

  /** Set by DiagnosticsMonitor. */
  var listener: (() -> Unit)? = null

  /**
   * Reads the controller's process-wide call state, not anything held per module.
   */
  fun isIdle() = ObservationSessionController.idle

  fun notifyChanged() {
    listener?.invoke()
  }

  fun statusSnapshot() = mapOf(
      "enabled" to settings.getBoolean("enabled", false),
      "incoming" to settings.getBoolean("incoming", false),
      "outgoing" to settings.getBoolean("outgoing", false),
      "business" to settings.getBoolean("business", false),
      "arabic" to settings.getBoolean("arabic", false),
      "region" to settings.getString("region", null),
      "subscription" to subscription.licenseState(),
      "observing" to ObservationPolicyStore.observing,
      "idle" to isIdle(),
      "locked" to lock.isLocked(),
  )

  /**
   * Each permission becomes "granted" or "needs-permission". The screening role uses RoleStatus's
   * own words.
   */
  fun permissionSnapshot() = mapOf(
      "callLog" to permission(Manifest.permission.READ_CALL_LOG),
      "phoneState" to permission(Manifest.permission.READ_PHONE_STATE),
      "overlay" to word(Settings.canDrawOverlays(context)),
      "screeningRole" to RoleStatus.check(context),
  )

  private fun permission(name: String) =
      word(context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)

  private fun word(granted: Boolean) = if (granted) "granted" else "needs-permission"

  /**
   * Returns every entry of the diagnostics file under the key it was recorded with.
   */
  fun diagnosticsSnapshot(): Map<String, Any?> = AppDiagnostics.preferences.all

  fun clearDiagnostics() {
    AppDiagnostics.preferences.edit().clear().apply()
    // Notifying after the clear means the listener reports the now-empty map.
    notifyChanged()
  }

  fun recordCallLogResult(result: String) = AppDiagnostics.record("callLog", result)
}
