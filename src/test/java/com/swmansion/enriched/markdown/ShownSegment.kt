/*
 * The caller's side of showing a segment, for the tests and the example: a laid-out TextView bound
 * through SegmentTextBinder, touches on it, its drawing, and waiting on the main looper for an
 * image download.
 */
package com.swmansion.enriched.markdown

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.swmansion.enriched.markdown.utils.text.ImageDownloader
import org.robolectric.Shadows.shadowOf

internal fun showSegment(context: Context, segment: RenderSegment.Text) =
  TextView(context).apply {
    layoutParams = ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT)
    SegmentTextBinder.bind(this, segment)
    relayout()
  }

internal fun TextView.relayout() {
  measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
  layout(0, 0, measuredWidth, measuredHeight)
}

/** Presses the text at the offset and lets go after heldMs. */
internal fun TextView.touch(offset: Int, heldMs: Long) {
  val x = layout.getPrimaryHorizontal(offset) + totalPaddingLeft + 2
  val y = (layout.getLineTop(layout.getLineForOffset(offset)) + totalPaddingTop + 2).toFloat()
  val down = SystemClock.uptimeMillis()
  onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
  onTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, x, y, 0))
}

internal fun TextView.snapshot(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

/** Joins the download already running for the URL and runs the main looper until it answers. */
internal fun awaitDownload(context: Context, url: String): Bitmap? {
  var done = false
  var result: Bitmap? = null
  ImageDownloader.download(context, url) {
    check(Looper.myLooper() == Looper.getMainLooper()) { "answered off the main thread" }
    result = it
    done = true
  }
  val deadline = System.currentTimeMillis() + 10_000
  while (!done) {
    check(System.currentTimeMillis() < deadline) { "no answer for $url" }
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idle()
  }
  return result
}
