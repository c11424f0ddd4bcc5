/*
 * Stand-in for the Expo runtime (expo-modules-core), which does not run here: the base of a
 * package, whose lifecycle listeners the host creates once per React host activity.
 */
package expo.modules.core

import android.content.Context
import expo.modules.core.interfaces.ReactActivityLifecycleListener

open class BasePackage {
  open fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> = emptyList()
}
