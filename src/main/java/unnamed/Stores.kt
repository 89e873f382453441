/*
 * Named SharedPreferences singletons, shared across the process. Each must be initialized with an
 * AppContext before use: preferences is lateinit, so reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import expo.modules.kotlin.AppContext

/** One SharedPreferences file, opened in OnCreate. */
open class PreferenceStore(private val fileName: String) {
  lateinit var preferences: SharedPreferences

  fun initialize(appContext: AppContext) {
    preferences = checkNotNull(appContext.contextHolder.reactContext()).getSharedPreferences(fileName, Context.MODE_PRIVATE)
  }
}

object CallLogBufferStore : PreferenceStore("call-log-buffer")

object BlockedHistoryStore : PreferenceStore("blocked-history")

/** Entries callLog, observation, callState and overlay, as getDiagnostics shows them. */
object AppDiagnostics : PreferenceStore("diagnostics") {
  /**
   * apply writes in the background. Each key keeps only its latest value.
   */
  fun record(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

object ObservationPolicyStore : PreferenceStore("observation-policy") {
  /**
   * The policy is stored, so it outlives any one ModuleContext and is read back on each reconcile.
   */
  var observing: Boolean
    get() = preferences.getBoolean("observing", false)
    set(value) = preferences.edit().putBoolean("observing", value).apply()
}
