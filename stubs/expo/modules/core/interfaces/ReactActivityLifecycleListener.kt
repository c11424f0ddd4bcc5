/*
 * Stand-in for the Expo runtime (expo-modules-core), which does not run here: the React host
 * activity calls these from its own onCreate, onResume and onNewIntent.
 */
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity) {}

  /** Returns true when the listener handled the intent. */
  fun onNewIntent(intent: Intent?): Boolean = false
}
