/*
 * Turns ACTION_PROCESS_TEXT intents into OpenWithSharedText entries passed to
 * OpenWithTextStore.enqueue, carrying the selection, the readonly flag and a referrer package when
 * one is found. Non-matching intents return false; matching ones return true even when the
 * selection is blank and nothing is enqueued.
 */
package expo.modules.openwith

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Handles `ACTION_PROCESS_TEXT` intents by enqueueing the selected text as an
 * [OpenWithSharedText].
 */
internal object OpenWithProcessTextHandler {
  private const val TAG = "OpenWithProcessText"

  fun process(context: Context, intent: Intent?): Boolean {
    if (intent == null) {
      return false
    }
    if (intent.action != Intent.ACTION_PROCESS_TEXT) {
      return false
    }

    val rawExtra = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
    // A missing readonly extra defaults to false.
    val readonly = intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
    // A null extra becomes "", so missing and whitespace-only selections both reach the blank
    // check.
    val text = rawExtra?.toString().orEmpty()
    if (text.isBlank()) {
      Log.w(TAG, "PROCESS_TEXT intent had empty selection; ignoring")
      // The intent still counts as handled; nothing is enqueued.
      return true
    }

    val sourceApp = readReferrerPackage(intent)
    OpenWithTextStore.enqueue(
      OpenWithSharedText(
        text = text,
        sourceApp = sourceApp,
        readonly = readonly
      )
    )
    return true
  }

  /**
   * Extract the package responsible for sending this intent: the host of
   * [Intent.EXTRA_REFERRER], else the host of the URI string in [Intent.EXTRA_REFERRER_NAME].
   * Returns `null` if neither is present or both are blank.
   */
  private fun readReferrerPackage(intent: Intent): String? {
    val referrerUri: Uri? = runCatching {
      intent.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER)
    }.getOrNull()
    val authority = referrerUri?.host
    if (!authority.isNullOrBlank()) {
      return authority
    }
    val referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME)?.let { Uri.parse(it).host }
    if (!referrerName.isNullOrBlank()) {
      return referrerName
    }
    return null
  }
}
