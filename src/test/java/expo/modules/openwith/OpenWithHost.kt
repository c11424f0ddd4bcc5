/*
 * Plays the Expo host's part, for the tests and the example: starts an Activity with a launch
 * intent, gets the lifecycle listeners from OpenWithPackage and calls them as the React host
 * activity does, and runs OpenWithModule, keeping each event it sends.
 */
package expo.modules.openwith

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.robolectric.Robolectric

class OpenWithHost(launchIntent: Intent) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java, launchIntent).setup().get()
  val module = OpenWithModule()
  val events = mutableListOf<Pair<String, Bundle>>()
  private val listeners = OpenWithPackage().createReactActivityLifecycleListeners(activity)

  init {
    module.eventReceiver = { name, body -> events.add(name to body) }
    listeners.forEach {
      it.onCreate(activity, null)
      it.onResume(activity)
    }
  }

  fun newIntent(intent: Intent): Boolean = listeners.map { it.onNewIntent(intent) }.any { it }

  fun startObserving() = module.moduleDefinition.eventNames.forEach(module::startObserving)

  fun stopObserving() = module.moduleDefinition.eventNames.forEach(module::stopObserving)
}
