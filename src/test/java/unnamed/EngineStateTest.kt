/*
 * Drives ShellModule through Host to check lifecycle and state calls. Calls fail outside create
 * and destroy; the Arabic flag picks the default app language; preference writes are
 * version-checked; engine settings reach the snapshot; permissions follow grants; diagnostics stop
 * announcing after destroy. Events are collected in order in events.
 */
package unnamed

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineStateTest {
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Each test gets a fresh Host, which is not started until the test calls start.
   */
  private val host = Host { name, body -> events += name to body }

  @Test
  fun contextIsRequiredBetweenCreateAndDestroy() {
    // Before create there is no module context, so the call throws.
    assertThrows(IllegalStateException::class.java) { host.call("getSnapshot") }
    host.start()
    // A fresh licence store has no token, so the subscription is "none".
    assertEquals("none", (host.call("getSnapshot") as Map<*, *>)["subscription"])
    host.definition.destroy()
    assertThrows(IllegalStateException::class.java) { host.call("getSnapshot") }
    // Every call, reads and writes alike, fails once destroyed.
    assertThrows(IllegalStateException::class.java) { host.call("setArabic", true) }
  }

  @Test
  fun arabicFlagIsStoredAndDrivesDefaultLanguage() {
    host.start()
    assertEquals(false, host.call("getArabic"))
    // The language defaults to "system" until the Arabic flag is set.
    assertEquals("""{"schemaVersion":1,"language":"system","welcomeSeen":false}""", host.call("getAppPreferences"))
    host.call("setArabic", true)
    assertEquals(true, host.call("getArabic"))
    assertEquals("""{"schemaVersion":1,"language":"ar","welcomeSeen":false}""", host.call("getAppPreferences"))
    // Setting the flag to false is not the same as leaving it unset: the language becomes "en",
    // not "system".
    host.call("setArabic", false)
    assertEquals(false, host.call("getArabic"))
    assertEquals("""{"schemaVersion":1,"language":"en","welcomeSeen":false}""", host.call("getAppPreferences"))
  }

  @Test
  fun onlySchemaVersionTwoPreferencesAreStored() {
    host.start()
    // Only schemaVersion 2 is accepted, and it is stored as given.
    val stored = """{"schemaVersion":2,"language":"en","welcomeSeen":true}"""
    host.call("setAppPreferences", stored)
    assertEquals(stored, host.call("getAppPreferences"))
    val refused = assertThrows(IllegalStateException::class.java) {
      host.call("setAppPreferences", """{"schemaVersion":1}""")
    }
    // Schema version 1 is refused, with the error code as the exception message.
    assertEquals("preferences-unsupported-version", refused.message)
    // A body without schemaVersion fails while reading the JSON. After both refusals, the stored
    // preferences are unchanged.
    assertThrows(JSONException::class.java) { host.call("setAppPreferences", """{"language":"ar"}""") }
    assertEquals(stored, host.call("getAppPreferences"))
  }

  @Test
  fun engineSettingsReachTheSnapshotAndAnnounceTheChange() {
    host.start()
    events.clear()
    // Six positional arguments, matched against the snapshot keys enabled, incoming, outgoing,
    // business, arabic and region.
    host.call("setEngineSettings", true, false, true, false, true, "SA")
    assertEquals(
        mapOf("enabled" to true, "incoming" to false, "outgoing" to true, "business" to false,
            "arabic" to true, "region" to "SA", "subscription" to "none", "observing" to false,
            "idle" to true, "locked" to false),
        host.call("getSnapshot"))
    // One settings change yields exactly one event.
    assertEquals(listOf("diagnosticsChanged"), events.map { it.first })
  }

  @Test
  fun permissionsFollowWhatTheUserGrants() {
    host.start()
    // Host offers the screening role but does not grant it, so it reads "not-granted".
    val expected = mutableMapOf("callLog" to "needs-permission", "phoneState" to "needs-permission",
        "overlay" to "needs-permission", "screeningRole" to "not-granted")
    assertEquals(expected, host.call("getPermissions"))
    host.grant("android.permission.READ_CALL_LOG")
    expected["callLog"] = "granted"
    assertEquals(expected, host.call("getPermissions"))
  }

  @Test
  fun diagnosticsClearAndStopAnnouncingAfterDestroy() {
    host.start()
    // Dismissing with no card shown still records "dismissed".
    host.call("dismissOverlay")
    assertEquals("dismissed", (host.call("getDiagnostics") as Map<*, *>)["overlay"])
    events.clear()
    host.call("clearDiagnostics")
    assertEquals(emptyMap<String, Any?>(), host.call("getDiagnostics"))
    // Clearing announces once, with the now-empty snapshot as its body.
    assertEquals(listOf("diagnosticsChanged" to emptyMap<String, Any?>()), events)
    val moduleContext = EngineModuleDefinition.requireModuleContext(host.module)
    host.definition.destroy()
    // The listener is gone after destroy, so this emits nothing and the count stays at one.
    moduleContext.notifyChanged()
    assertEquals(1, events.size)
    // The licence store's callback was cleared as well, so licence changes are not announced
    // either.
    assertNull(moduleContext.subscription.onChanged)
  }
}
