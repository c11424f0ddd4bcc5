/*
 * Keeps each downloaded image as it arrived, by URL, for the life of the process, so that a second
 * span with the same URL needs no download.
 */
package com.swmansion.enriched.markdown.utils.text

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

internal object ImageCache {
  private val originals = ConcurrentHashMap<String, Bitmap>()

  fun getOriginal(url: String): Bitmap? = originals[url]

  fun putOriginal(url: String, bitmap: Bitmap) {
    originals[url] = bitmap
  }
}
