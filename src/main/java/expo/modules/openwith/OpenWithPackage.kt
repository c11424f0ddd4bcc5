/*
 * Registers one OpenWithReactActivityLifecycleListener per activity context through the
 * BasePackage hook.
 */
package expo.modules.openwith

import android.content.Context
import expo.modules.core.BasePackage
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Package hook that registers the React Activity lifecycle listener responsible for capturing
 * incoming intents.
 */
class OpenWithPackage : BasePackage() {
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> {
    return listOf(OpenWithReactActivityLifecycleListener(activityContext))
  }
}
