// Stand-in for Expo's AppContext, which the Expo runtime hands each module on the phone: the React
// context, the current activity, and where the module's events go (here, to the host that made it).
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext

class AppContext(
    private val activity: Activity,
    private val events: (String, Map<String, Any?>) -> Unit,
) {
  @JvmField val contextHolder = ContextHolder(ReactApplicationContext(activity.application))

  /**
   * Never null here, unlike Expo, where no activity gives null.
   */
  fun currentActivity(): Activity? = activity

  fun emit(name: String, body: Map<String, Any?>) = events(name, body)

  class ContextHolder(private val reactContext: ReactApplicationContext?) {
    fun reactContext() = reactContext
  }
}
