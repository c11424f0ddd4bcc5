/*
 * Stand-in for the Expo runtime (expo-modules-core), which does not run here: holds what a
 * module's definition declares, its name, its events and the blocks run when JavaScript starts
 * or stops observing an event.
 */
package expo.modules.kotlin.modules

class ModuleDefinitionBuilder {
  var name: String? = null
  val eventNames = mutableListOf<String>()
  val startObservers = HashMap<String, () -> Unit>()
  val stopObservers = HashMap<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames.addAll(names)
  }

  fun OnStartObserving(event: String, body: () -> Unit) {
    startObservers[event] = body
  }

  fun OnStopObserving(event: String, body: () -> Unit) {
    stopObservers[event] = body
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)
