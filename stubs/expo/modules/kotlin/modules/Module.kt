/*
 * Stand-in for the Expo runtime (expo-modules-core), which does not run here. The host runs the
 * module's definition once, calls startObserving / stopObserving when JavaScript adds or removes
 * the first or last listener of an event, and receives what sendEvent sends through
 * eventReceiver.
 */
package expo.modules.kotlin.modules

import android.os.Bundle

abstract class Module {
  /** Set by the host: takes each event (name and body) on to JavaScript. */
  var eventReceiver: ((String, Bundle) -> Unit)? = null

  val moduleDefinition: ModuleDefinitionBuilder by lazy { definition() }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Bundle) {
    eventReceiver?.invoke(name, body)
  }

  fun startObserving(event: String) {
    moduleDefinition.startObservers[event]?.invoke()
  }

  fun stopObserving(event: String) {
    moduleDefinition.stopObservers[event]?.invoke()
  }
}
