/*
 * Draws at most one TextView card as an application overlay window. The card is removed on tap,
 * after a timeout, or on release, and each outcome is recorded under the "overlay" diagnostics
 * key. engage replaces any card already shown. isLocked reads the keyguard at each call.
 */
package unnamed

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView

/** The overlay card shown over other apps, and the keyguard state that gates the WhatsApp test. */
class OverlayLock(private val context: Context) {
  private val windowManager = context.getSystemService(WindowManager::class.java)!!
  private val handler = Handler(Looper.getMainLooper())
  private var card: View? = null

  fun isLocked() = context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked

  fun engage(label: String, enabled: Boolean, persistent: Boolean): String {
    // Returns before touching the window manager, and records nothing.
    if (!Settings.canDrawOverlays(context)) return "overlay-permission-required"
    // A shown card is replaced; its diagnostics entry becomes "shown" below.
    card?.let(windowManager::removeView)
    val view = TextView(context).apply {
      text = label
      setTextColor(Color.BLACK)
      setBackgroundColor(Color.WHITE)
      setPadding(48, 48, 48, 48)
      // Only an enabled card can be dismissed by tapping it.
      if (enabled) setOnClickListener { release("dismissed") }
    }
    var flags = LayoutParams.FLAG_NOT_FOCUSABLE
    // A disabled card takes no touches, so they pass to the windows below. NOT_FOCUSABLE leaves
    // key input with the app underneath.
    if (!enabled) flags = flags or LayoutParams.FLAG_NOT_TOUCHABLE
    windowManager.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT))
    card = view
    // The identity check keeps a timer left by a replaced card from removing the newer card. The
    // delay is 5000 ms.
    if (!persistent) handler.postDelayed({ if (card === view) release("timeout") }, 5000)
    AppDiagnostics.record("overlay", "shown")
    return "shown"
  }

  fun release(reason: String) {
    // With no card shown, the reason is still recorded; the tests rely on dismissOverlay recording
    // "dismissed".
    card?.let(windowManager::removeView)
    card = null
    AppDiagnostics.record("overlay", reason)
  }
}
