/*
 * Exercises the phone-facing bridge calls on Robolectric: subscription gating of the overlay and
 * call-log probes, the WhatsApp intent and keyguard check, the screening-role and overlay-settings
 * requests, and observation following policy and permission. started pops the next activity the
 * test activity launched. ring sets the shadow call state and runs the main looper, so registered
 * callbacks fire.
 */
package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
  private val events = mutableListOf<String>()
  private val host = Host { name, _ -> events += name }.apply { start() }
  /**
   * Each read consumes one started activity, and gives null when none is left.
   */
  private val started get() = shadowOf(host.activity).nextStartedActivity

  private fun diagnostics() = host.call("getDiagnostics") as Map<*, *>

  private fun ring(state: Int) {
    shadowOf(host.activity.application.getSystemService(TelephonyManager::class.java)).setCallState(state)
    // The callback runs on the main executor, so the looper must run before its effects show.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun subscriptionGatesOverlayAndCallLogFirst() {
    host.grant("android.permission.READ_CALL_LOG")
    // Without an active lease, both probes are refused even though the call-log permission is
    // granted, and no callLog entry is recorded.
    assertEquals("subscription-required", host.call("showOverlayProbe", "+966501234567", true, false))
    assertEquals(mapOf("result" to "subscription-required"), host.call("probeCallLog"))
    assertNull(diagnostics()["callLog"])
    // Dismissing is not gated, and it records "dismissed".
    host.call("dismissOverlay")
    assertEquals("dismissed", diagnostics()["overlay"])
  }

  @Test
  fun whatsAppOpensTheChatUnlessThePhoneIsLocked() {
    // Spaces and the plus sign are stripped from the target in the chat URI.
    assertEquals("opened", host.call("launchWhatsAppTest", " +966 50 123 4567 ", false))
    started.let {
      assertEquals(Intent.ACTION_VIEW, it.action)
      assertEquals(Uri.parse("https://wa.me/966501234567"), it.data)
      assertEquals("com.whatsapp", it.`package`)
    }
    assertEquals("opened", host.call("launchWhatsAppTest", "966501234567", true))
    assertEquals("com.whatsapp.w4b", started.`package`)
    shadowOf(host.activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    // A locked keyguard gives "device-locked" and starts no activity.
    assertEquals("device-locked", host.call("launchWhatsAppTest", "966501234567", false))
    assertNull(started)
  }

  @Test
  fun screeningRoleIsRequestedOnlyWhenOfferedAndNotHeld() {
    assertEquals("requested", host.call("requestScreeningRole"))
    // The request is started for a result with request code 4100.
    assertEquals(4100, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
    val roles = shadowOf(host.activity.getSystemService(RoleManager::class.java))
    roles.removeAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    // Once the role is no longer offered, the answer is "unavailable". Once it is held, the answer
    // is "granted" and no request is launched.
    assertEquals("unavailable", host.call("requestScreeningRole"))
    roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    assertEquals("granted", host.call("requestScreeningRole"))
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
  }

  @Test
  fun overlaySettingsOpenForThisPackage() {
    assertEquals("requested", host.call("openOverlaySettings"))
    started.let {
      assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", it.action)
      // The intent names this app's package, so the settings screen opens for it.
      assertEquals(Uri.parse("package:" + host.activity.packageName), it.data)
    }
  }

  @Test
  fun observationFollowsPolicyAndPermissionAndKeepsTheCallState() {
    // Clears events first, so the check sees the announcement made by this call's reconcile.
    fun announced(call: String): Any? {
      events.clear()
      return host.call(call).also { assertEquals("diagnosticsChanged", events.last()) }
    }
    // Without READ_PHONE_STATE, the policy is set but no callback is registered.
    assertEquals("needs-permission", announced("startObservation"))
    host.grant("android.permission.READ_PHONE_STATE")
    assertEquals("observing", announced("startObservation"))
    ring(TelephonyManager.CALL_STATE_RINGING)
    // A ringing call makes idle false.
    assertEquals(false, (host.call("getSnapshot") as Map<*, *>)["idle"])
    assertEquals("ringing", diagnostics()["callState"])
    // Observing does not lift the subscription gate on the overlay.
    assertEquals("subscription-required", host.call("showOverlayProbe", "+966501234567", true, false))
    assertEquals("stopped", announced("stopObservation"))
    // The stop is recorded with both state and reason.
    assertEquals("stopped (stop)", diagnostics()["observation"])
    val snapshot = host.call("getSnapshot") as Map<*, *>
    assertEquals(false, snapshot["observing"])
    // Stopping resets the call state, so idle reads true again.
    assertEquals(true, snapshot["idle"])
  }

  @Test
  fun foregroundReconcilesAgainAfterARelease() {
    host.grant("android.permission.READ_PHONE_STATE")
    host.call("startObservation")
    // Release unregisters the callback but leaves the stored policy at observing.
    ObservationSessionController.release(host.module)
    ring(TelephonyManager.CALL_STATE_RINGING)
    // With no callback registered, the ringing is not recorded, and the entry still reads "idle".
    assertEquals("idle", diagnostics()["callState"])
    host.definition.enterForeground()
    // Entering the foreground reconciles again from the stored policy, under the reason
    // "foreground".
    assertEquals("observing (foreground)", diagnostics()["observation"])
    ring(TelephonyManager.CALL_STATE_OFFHOOK)
    // The callback is registered again, so the offhook state reaches the snapshot.
    assertEquals(false, (host.call("getSnapshot") as Map<*, *>)["idle"])
  }
}
