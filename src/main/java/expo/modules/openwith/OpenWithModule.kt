/*
 * Exposes the ExpoOpenWith module to JavaScript and bridges the two stores to its events. While JS
 * observes onFileOpened or onTextShared, a listener installed on OpenWithStore or
 * OpenWithTextStore turns each entry into a Bundle and sends it. Stopping observation clears the
 * matching listener, so delivery depends on the start and stop pairing.
 */
package expo.modules.openwith

import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OpenWithModule : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
    // The module will be accessible from `requireNativeModule('ExpoOpenWith')` in JavaScript.
    Name("ExpoOpenWith")

    // Sets the names of the events that the module can send to JavaScript.
    Events("onFileOpened", "onTextShared")

    OnStartObserving("onFileOpened") {
      // Bundle keys mirror the OpenWithFile fields, so JS receives uri, name and mime as strings.
      OpenWithStore.setListener { shared ->
        sendEvent(
          "onFileOpened",
          Bundle().apply {
            putString("uri", shared.uri)
            putString("name", shared.name)
            putString("mime", shared.mime)
            // The size key is omitted when unknown.
            shared.size?.let { putLong("size", it) }
          }
        )
      }
    }

    // Only the onFileOpened listener is cleared; text events keep flowing if still observed.
    OnStopObserving("onFileOpened") {
      OpenWithStore.clearListener()
    }

    OnStartObserving("onTextShared") {
      OpenWithTextStore.setListener { shared ->
        sendEvent(
          "onTextShared",
          Bundle().apply {
            putString("text", shared.text)
            // The sourceApp key is omitted when the origin package is unknown.
            shared.sourceApp?.let { putString("sourceApp", it) }
            // readonly is always present and is false when the intent lacked the extra.
            putBoolean("readonly", shared.readonly)
          }
        )
      }
    }

    OnStopObserving("onTextShared") {
      OpenWithTextStore.clearListener()
    }
  }
}
