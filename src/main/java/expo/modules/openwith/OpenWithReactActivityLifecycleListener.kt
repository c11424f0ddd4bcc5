/*
 * Passes intents reaching the React host activity to the file-share handler, then to the
 * text-share handler. After a capture it blanks the intent's data, action and extras so that a
 * re-delivered intent is not captured again. onNewIntent receives no activity, so onCreate and
 * onResume store the activity weakly.
 */
package expo.modules.openwith

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

/**
 * Listens to React host activity lifecycle + new intents, and passes any share/open-with intents
 * to the file and text intent handlers.
 */
class OpenWithReactActivityLifecycleListener(
  @Suppress("UNUSED_PARAMETER") context: Context
) : ReactActivityLifecycleListener {

  /**
   * Weak so that a destroyed activity can be collected; when it has been, onNewIntent returns
   * false.
   */
  private var lastActivityRef: WeakReference<Activity>? = null

  // Keep a small set of processed intent IDs to avoid re-enqueueing when activities re-create.
  private val processed = LinkedHashSet<Int>()

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    lastActivityRef = WeakReference(activity)
    val intent = activity.intent ?: return
    handle(activity, intent)
  }

  override fun onResume(activity: Activity) {
    lastActivityRef = WeakReference(activity)
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    val activity = lastActivityRef?.get() ?: return false
    if (intent == null) return false
    return handle(activity, intent)
  }

  private fun handle(activity: Activity, intent: Intent): Boolean {
    // Intents are tracked by object identity, so the same Intent object seen again returns true
    // without rerunning the handlers.
    val intentId = System.identityHashCode(intent)
    if (processed.contains(intentId)) return true

    // Because || short-circuits, the text handler runs only when the file handler returns false.
    val appContext = activity.applicationContext
    // Try file share first, then text share.
    val captured = OpenWithIntentHandler.process(appContext!!, intent) ||
      OpenWithProcessTextHandler.process(appContext, intent)
    if (!captured) return false

    processed.add(intentId)
    // Prevent re-processing if React re-delivers the same intent.
    intent.data = null
    intent.action = null
    // A failure here is only logged, and the capture still stands.
    try {
      intent.replaceExtras(null as Bundle?)
    } catch (t: Throwable) {
      Log.w(TAG, "failed to clear intent extras", t)
    }
    activity.intent = intent
    // Keep the set from growing forever.
    if (processed.size > 32) {
      // A LinkedHashSet iterates in insertion order, so this removes the oldest id, and a 33rd
      // entry brings the set back to 32.
      val it = processed.iterator()
      if (it.hasNext()) {
        it.next()
        it.remove()
      }
    }
    return true
  }

  companion object {
    private const val TAG = "OpenWithLifecycle"
  }
}
