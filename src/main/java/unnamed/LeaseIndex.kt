/*
 * Checks and decodes lease tokens. The payload part is decoded to JSON to find its kid; the
 * trusted key for that kid verifies the signature over the still-encoded payload text; only then
 * are the lease fields read into a LeaseRecord. Every failure throws rather than returning null.
 */
package unnamed

import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import org.json.JSONObject

/** Times in seconds. */
class LeaseRecord(
    @JvmField val licenseId: String,
    @JvmField val version: Long,
    @JvmField val issuedAt: Long,
    @JvmField val expiresAt: Long,
    @JvmField val endsAt: Long,
    @JvmField val nonce: String,
)

/** Reads lease tokens signed by one of the trusted keys, named by kid. */
class LeaseIndex(private val trustedKeys: Map<String, PublicKey>) {
  /** token = base64url(JSON payload) "." base64url(SHA256withECDSA signature of the payload part). */
  fun parseToken(token: String): LeaseRecord {
    val parts = token.split('.')
    // Anything other than exactly one dot fails with IllegalArgumentException.
    require(parts.size == 2)
    val decoder = Base64.getUrlDecoder()
    val payload = JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8))
    val verifier = Signature.getInstance("SHA256withECDSA")
    // An unknown kid fails here, before any signature check. With an empty key map, every token
    // fails.
    verifier.initVerify(requireNotNull(trustedKeys[payload.getString("kid")]))
    // The signature covers the base64url text as sent, not the decoded JSON.
    verifier.update(parts[0].toByteArray(Charsets.US_ASCII))
    require(verifier.verify(decoder.decode(parts[1])))
    // Missing fields throw JSONException, so a verified token still yields no record unless all
    // six fields are present.
    return LeaseRecord(payload.getString("licenseId"), payload.getLong("version"),
        payload.getLong("issuedAt"), payload.getLong("expiresAt"), payload.getLong("endsAt"),
        payload.getString("nonce"))
  }
}
