/*
 * Keeps licence state in the "license" preference file. createChallenge hands out one pending
 * challenge, which stays until a forced renewal replaces it or an answer consumes it. licenseState
 * turns the stored token and its anchor into a status word: elapsed real time, which is unaffected
 * by wall-clock changes, is added to the last server time. A different boot count, or an elapsed
 * clock lower than the anchor, forces verification.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import java.util.WeakHashMap

/**
 * The licence store: the stored lease token with its time anchor (server ms, elapsed ms, boot),
 * a blocked state, and the challenge that the next server answer must name.
 */
class ModuleScope(
    @JvmField val preferences: SharedPreferences,
    private val contentResolver: ContentResolver,
) {
  @JvmField var pendingChallenge: PendingChallenge? = null
  /**
   * Set and cleared by DiagnosticsMonitor. While set, licence changes are announced as module
   * changes.
   */
  @JvmField var onChanged: ChangeCallback? = null

  @Synchronized
  fun createChallenge(forceNew: Boolean): Map<String, Any?> {
    // forceNew=false with a challenge pending returns the same id. forceNew=true, or none pending,
    // makes a fresh UUID that captures the current boot count, elapsed time and stored token.
    val challenge = pendingChallenge.takeUnless { forceNew }
        ?: PendingChallenge(UUID.randomUUID().toString(), bootCount(), SystemClock.elapsedRealtime(),
            preferences.getString("token", null)).also { pendingChallenge = it }
    return mapOf("challengeId" to challenge.id, "token" to challenge.token)
  }

  /** The boot count, or -1 when the phone does not tell it. */
  fun bootCount() = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)

  /** The licence server's keys are not part of this source, so no lease token is trusted. */
  fun leaseIndex() = LeaseIndex(emptyMap())

  fun storedLease(): LeaseRecord? = preferences.getString("token", null)
      ?.let { runCatching { leaseIndex().parseToken(it) }.getOrNull() }

  /** The blocked state when one is stored, else the stored lease judged at the estimated server time. */
  fun licenseState(): String {
    // A stored blocked state is returned even when no token is stored.
    preferences.getString("blocked", null)?.let { return it }
    val lease = storedLease() ?: return "none"
    val boot = bootCount()
    val savedElapsed = preferences.getLong("elapsed", 0L)
    val elapsed = SystemClock.elapsedRealtime()
    val server = preferences.getLong("server", 0L)
    // Verification is required when the boot count is unknown (-1) or differs from the anchor's,
    // when elapsed time went backward, or when adding the elapsed delta would overflow a Long.
    if (boot < 0 || boot != preferences.getInt("boot", -1) || elapsed < savedElapsed ||
        server > Long.MAX_VALUE - (elapsed - savedElapsed)) {
      return "verification_required"
    }
    // Example: server=1,000,000 ms, saved elapsed=5,000 and elapsed=65,000 give now=1,060,000 ms.
    val now = server + (elapsed - savedElapsed)
    return when {
      // Lease times are in seconds, so they are scaled to ms. With expiresAt=1000 s and
      // endsAt=2000 s, now=1,060,000 falls between them and gives verification_required.
      now >= lease.endsAt * 1000L -> "expired"
      now < lease.expiresAt * 1000L -> "active"
      else -> "verification_required"
    }
  }

  fun isActive() = licenseState() == "active"

  companion object {
    @JvmField val provider = LicenseStoreProvider()
  }
}

class LicenseStoreProvider {
  /**
   * Weak keys let an entry go once its context is no longer reachable.
   */
  private val stores = WeakHashMap<Context, ModuleScope>()

  /** One store per application context. */
  @Synchronized
  fun get(context: Context): ModuleScope = stores.getOrPut(context.applicationContext) {
    ModuleScope(context.getSharedPreferences("license", 0), context.contentResolver)
  }
}

class PendingChallenge(
    @JvmField val id: String,
    @JvmField val bootCount: Int,
    @JvmField val elapsedAt: Long,
    @JvmField val token: String?,
)

fun interface ChangeCallback {
  fun invoke()
}
