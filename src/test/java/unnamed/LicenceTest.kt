/*
 * Checks the licence challenge-and-answer flow through the bridge. Challenges are reused until
 * forced or consumed, and an answer naming any other challenge is STALE_RESPONSE. Malformed,
 * oversized or unverifiable answers are INVALID_RESPONSE. Server error codes set a stored state
 * only for some code and status pairs, and only when a token is stored. No key is trusted, so no
 * lease ever becomes active here.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
  private val events = mutableListOf<String>()
  /**
   * Started at construction, so every test begins with a live module.
   */
  private val host = Host { name, _ -> events += name }.apply { start() }

  private fun challenge(forceNew: Boolean = false) =
      (host.call("beginSubscriptionRequest", forceNew) as Map<*, *>)["challengeId"] as String

  private fun complete(id: String, body: String, status: Int) =
      host.call("completeSubscriptionRequest", id, body, status)

  private fun error(code: String) = """{"error":{"code":"$code"}}"""

  @Test
  fun challengeIsKeptUntilForcedOrUsed() {
    assertEquals("none", host.call("getSubscriptionStatus"))
    val first = challenge()
    assertEquals(first, challenge())
    val second = challenge(forceNew = true)
    assertNotEquals(first, second)
    // The forced challenge replaced the first one, so an answer for the first is stale, as is one
    // for an unknown id.
    assertEquals("STALE_RESPONSE", complete(first, "{}", 200))
    assertEquals("STALE_RESPONSE", complete("not-the-id", "{}", 200))
    assertEquals("LICENSE_REVOKED", complete(second, error("LICENSE_REVOKED"), 403))
    // A consumed challenge is gone: repeating the answer is stale, and the next request makes a
    // new id.
    assertEquals("STALE_RESPONSE", complete(second, error("LICENSE_REVOKED"), 403))
    assertNotEquals(second, challenge())
  }

  @Test
  fun malformedOversizedAndUntrustedAnswersAreInvalid() {
    val oversized = challenge()
    // A body of 32769 spaces is refused, and the challenge is used up, so a later answer for it is
    // stale even with status 500.
    assertEquals("INVALID_RESPONSE", complete(oversized, " ".repeat(32769), 200))
    assertEquals("STALE_RESPONSE", complete(oversized, "{}", 500))
    // A well-formed answer whose token no trusted key verifies is still invalid.
    val lease = """{"status":"active","lease":{"token":"eyJraWQiOiJrIn0.AAAA"}}"""
    assertEquals("INVALID_RESPONSE", complete(challenge(), lease, 200))
    assertEquals("INVALID_RESPONSE", complete(challenge(), "{}", 500))
    assertEquals("INVALID_RESPONSE", complete(challenge(), "not json", 403))
    // Invalid answers store nothing.
    assertEquals("none", host.call("getSubscriptionStatus"))
  }

  @Test
  fun errorsBlockOnlyTheStoredTokenAndAnnounceIt() {
    // With no token stored, an error code leaves the status at "none".
    assertEquals("LICENSE_REVOKED", complete(challenge(), error("LICENSE_REVOKED"), 403))
    assertEquals("none", host.call("getSubscriptionStatus"))
    // Written straight into the same "license" file that the provider's store for this application
    // context reads.
    host.activity.getSharedPreferences("license", 0).edit().putString("token", "stored").commit()
    // A stored token that no trusted key signed is no lease.
    assertEquals("none", host.call("getSubscriptionStatus"))
    events.clear()
    // LICENSE_EXPIRED with status 403 changes nothing and announces nothing, even with a token
    // stored.
    assertEquals("LICENSE_EXPIRED", complete(challenge(), error("LICENSE_EXPIRED"), 403))
    assertEquals("none", host.call("getSubscriptionStatus"))
    assertTrue(events.isEmpty())
    for ((status, code, state) in listOf(Triple(401, "INVALID_LEASE", "verification_required"),
        Triple(410, "LICENSE_EXPIRED", "expired"), Triple(403, "CODE_REVOKED", "revoked"))) {
      assertEquals(code, complete(challenge(), error(code), status))
      assertEquals(state, host.call("getSubscriptionStatus"))
    }
    // One announcement for each answer that set a state.
    assertEquals(listOf("diagnosticsChanged", "diagnosticsChanged", "diagnosticsChanged"), events)
  }
}
