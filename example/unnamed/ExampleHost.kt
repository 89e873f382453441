/*
 * Runs ShellModule off the phone, for manual or scripted use. Host builds a Robolectric activity,
 * gives the module an AppContext that forwards events to a callback, and drives the module
 * definition. ExampleHost reads commands from standard input, runs each one through Host, and
 * prints the result, error or event. Every call idles the main looper, so main-thread work posted
 * by a call finishes before the next line is read. Start it through main, which runs the JUnit
 * test and then ends the process.
 */
package unnamed

import android.app.Activity
import android.app.role.RoleManager
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/** Loads ShellModule as the Expo runtime does, on a phone that Robolectric plays. */
class Host(onEvent: (String, Map<String, Any?>) -> Unit) {
  /**
   * setup() moves the activity through create, start and resume, so it can start activities and
   * hand out system services.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val module = ShellModule()
  val definition = module.definition()

  init {
    // As on a phone, the call-screening role is offered.
    shadowOf(activity.getSystemService(RoleManager::class.java))
        .addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    // Must be assigned before start(), because the ModuleContext built on create reads the react
    // context from this AppContext.
    module.appContext = AppContext(activity, onEvent)
  }

  /**
   * Creation comes before entering the foreground, as in the Expo lifecycle; calls that need the
   * module context fail until create has run.
   */
  fun start() {
    definition.create()
    definition.enterForeground()
  }

  fun call(name: String, vararg arguments: Any?): Any? = definition.call(name, arguments).also {
    // Runs the main-thread tasks that are due now, so callbacks posted by the call have fired when
    // it returns.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Grants a permission as the phone's user would. */
  fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)
}

/**
 * The example host: reads lines `<call> [JSON array of arguments]` or `grant <permission>` and
 * prints each result, error and event.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host { name, body -> println("event $name $body") }
    host.start()
    System.`in`.bufferedReader().forEachLine { line ->
      val call = line.trim().substringBefore(' ')
      // With no space the arguments default to an empty array: "getSnapshot" gives "[]", while
      // "setArabic [true]" gives "[true]".
      val rest = line.trim().substringAfter(' ', "[]")
      when {
        call.isEmpty() -> {}
        call == "grant" -> host.grant(rest)
        else -> println(try {
          val json = JSONArray(rest)
          // JSON null becomes a Kotlin null, so a call receives null rather than JSONObject.NULL.
          val arguments = Array(json.length()) { json.get(it).takeUnless { it == JSONObject.NULL } }
          "$call -> ${host.call(call, *arguments)}"
        } catch (e: Exception) {
          "$call !! ${e.message ?: e}"
        })
      }
    }
    // Destroy clears the change listener, so no events are printed after input ends.
    host.definition.destroy()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(ExampleHost::class.java)
      // Exit status is 0 only when the run had no failures.
      result.failures.forEach { println(it.trace) }
      // Robolectric's looper threads would keep the JVM waiting.
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
