/*
 * Phone-facing helpers: opening a WhatsApp chat by digits, reporting and requesting the
 * call-screening role, and normalising numbers with libphonenumber. Each helper returns a status
 * word or value for its expected failure instead of throwing.
 */
package unnamed

import android.app.Activity
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object WhatsAppLauncher {
  /** Opens a WhatsApp chat with the target's digits, in WhatsApp Business when preferred. */
  @JvmStatic
  fun open(activity: Activity, target: String, preferBusiness: Boolean): String = try {
    // Only digits are kept, so " +966 50 123 4567 " becomes "966501234567". Pinning the package
    // makes a missing app raise ActivityNotFoundException.
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + target.filter(Char::isDigit)))
        .setPackage(if (preferBusiness) "com.whatsapp.w4b" else "com.whatsapp"))
    "opened"
  } catch (e: ActivityNotFoundException) {
    "whatsapp-missing"
  }
}

object RoleStatus {
  @JvmStatic
  fun check(context: Context): String {
    val roleManager = context.getSystemService(RoleManager::class.java)!!
    return when {
      // The held check comes first, so a held role reads "granted" even when it is no longer
      // offered.
      roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) -> "granted"
      !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) -> "unavailable"
      else -> "not-granted"
    }
  }
}

object RoleRequests {
  @JvmStatic
  fun createRequestIntent(roleManager: RoleManager): Intent =
      roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
}

object PhoneNumbers {
  /** E.164 when the number parses, with the region or from a leading +, and is valid; else null. */
  @JvmStatic
  fun normalize(number: String?, region: String?): String? {
    val util = PhoneNumberUtil.getInstance()
    return try {
      // A null number returns null before parsing. With a null region, only numbers starting with
      // + can parse.
      val parsed = util.parse(number ?: return null, region)
      // A number that parses but is not valid still gives null.
      if (util.isValidNumber(parsed)) util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) else null
    } catch (e: NumberParseException) {
      null
    }
  }
}
