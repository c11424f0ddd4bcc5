/*
 * Shows an image node's picture in place of one U+FFFC character, one bitmap pixel to one dp,
 * standing on the baseline. The bitmap comes from the image cache or an asynchronous download,
 * like a citation pill's favicon. Until it arrives the span keeps an empty square of
 * placeholderSizeDp; once it lands, the span is set again on the TextView given to
 * registerTextView, so that the line is laid out with the picture's height.
 */
package com.swmansion.enriched.markdown.spans

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Spannable
import android.text.style.ReplacementSpan
import android.widget.TextView
import com.swmansion.enriched.markdown.utils.text.ImageCache
import com.swmansion.enriched.markdown.utils.text.ImageDownloader
import java.lang.ref.WeakReference

internal class ImageSpan(
  context: Context,
  val url: String,
) : ReplacementSpan() {
  private val density: Float = context.resources.displayMetrics.density
  private var bitmap: Bitmap? = ImageCache.getOriginal(url)
  private var viewRef: WeakReference<TextView>? = null

  init {
    if (bitmap == null) {
      ImageDownloader.download(context, url) { loaded ->
        if (loaded != null) {
          bitmap = loaded
          requestReflow()
        }
      }
    }
  }

  fun registerTextView(view: TextView) {
    viewRef = WeakReference(view)
    if (bitmap != null) requestReflow()
  }

  private fun requestReflow() {
    val textView = viewRef?.get() ?: return
    val spannable = textView.text as? Spannable
    val start = spannable?.getSpanStart(this) ?: -1
    if (spannable != null && start != -1) {
      spannable.setSpan(this, start, spannable.getSpanEnd(this), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    textView.invalidate()
  }

  private fun widthPx(): Int = ((bitmap?.width?.toFloat() ?: placeholderSizeDp) * density).toInt()

  private fun heightPx(): Int = ((bitmap?.height?.toFloat() ?: placeholderSizeDp) * density).toInt()

  /**
   * Raises the line's ascent to the picture's height when the picture is taller than the text.
   */
  override fun getSize(
    paint: Paint,
    text: CharSequence?,
    start: Int,
    end: Int,
    fm: Paint.FontMetricsInt?,
  ): Int {
    if (fm != null) {
      val metrics = paint.fontMetricsInt
      fm.ascent = minOf(metrics.ascent, -heightPx())
      fm.top = fm.ascent
      fm.descent = metrics.descent
      fm.bottom = metrics.bottom
    }
    return widthPx()
  }

  override fun draw(
    canvas: Canvas,
    text: CharSequence?,
    start: Int,
    end: Int,
    x: Float,
    top: Int,
    y: Int,
    bottom: Int,
    paint: Paint,
  ) {
    val image = bitmap ?: return
    canvas.drawBitmap(image, null, RectF(x, (y - heightPx()).toFloat(), x + widthPx(), y.toFloat()), null)
  }

  companion object {
    private const val placeholderSizeDp = 16f
  }
}
