/*
 * Fetches an image over HTTP off the main thread, decodes it to a Bitmap and keeps it in
 * ImageCache, then calls back on the main thread with the bitmap, or with null when the request or
 * the decoding failed. Requests for a URL already being fetched wait for that one download.
 */
package com.swmansion.enriched.markdown.utils.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

internal object ImageDownloader {
  private const val TAG = "ImageDownloader"
  private const val TIMEOUT_MS = 15_000

  private val executor =
    Executors.newCachedThreadPool { task -> Thread(task, TAG).apply { isDaemon = true } }
  private val pending = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

  fun download(
    context: Context,
    url: String,
    callback: (Bitmap?) -> Unit,
  ) {
    synchronized(pending) {
      val waiting = pending[url]
      if (waiting != null) {
        waiting.add(callback)
        return
      }
      pending[url] = mutableListOf(callback)
    }
    val mainHandler = Handler(context.mainLooper)
    executor.execute {
      val bitmap =
        try {
          fetch(url)
        } catch (e: Exception) {
          Log.w(TAG, "download failed: $url", e)
          null
        }
      if (bitmap != null) ImageCache.putOriginal(url, bitmap)
      mainHandler.post {
        val callbacks = synchronized(pending) { pending.remove(url) }.orEmpty()
        for (waiting in callbacks) waiting(bitmap)
      }
    }
  }

  private fun fetch(url: String): Bitmap? {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = TIMEOUT_MS
    connection.readTimeout = TIMEOUT_MS
    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        Log.w(TAG, "HTTP ${connection.responseCode} for $url")
        return null
      }
      return connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } finally {
      connection.disconnect()
    }
  }
}
