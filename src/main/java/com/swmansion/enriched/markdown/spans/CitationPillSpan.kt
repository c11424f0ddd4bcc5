/*
 * Draws a rounded, bordered pill in place of a text range, holding an optional icon and a
 * width-capped label. The constructor measures the label once and fixes the pill width, which
 * getSize returns and draw reuses to place border, icon and ellipsized label. For Web pills the
 * icon bitmap comes from the image cache or an asynchronous download. Once a bitmap arrives,
 * requestReflow re-sets the span on the TextView given to registerTextView so it redraws with it.
 * Until then, or if no bitmap comes, a stroked globe glyph stands in.
 */
package com.swmansion.enriched.markdown.spans

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.widget.TextView
import com.swmansion.enriched.markdown.styles.StyleConfig
import com.swmansion.enriched.markdown.utils.text.ImageCache
import com.swmansion.enriched.markdown.utils.text.ImageDownloader
import java.lang.ref.WeakReference
import kotlin.math.min

internal class CitationPillSpan(
  private val context: Context,
  private val kind: CitationPillKind,
  private val label: String,
  private val iconUrl: String?,
  styleConfig: StyleConfig,
) : ReplacementSpan() {
  private val density: Float = context.resources.displayMetrics.density
  /**
   * Sizes are dp values scaled by density; at density 2 the pill is 40px tall with a 20px corner
   * radius, making a fully rounded capsule.
   */
  private val pillHeightPx: Float = 20f * density
  private val cornerRadiusPx: Float = 10f * density
  private val paddingHPx: Float = 6f * density
  private val iconSizePx: Float = 12f * density
  private val iconGapPx: Float = 4f * density
  private val fontSizePx: Float = 12f * density
  private val maxLabelWidthPx: Float = 120f * density
  private val borderWidthPx: Float = density * 1f

  // Derive the pill's border and text from the current paragraph color's luminance.
  private val paragraphColor: Int = styleConfig.paragraphStyle.color
  /**
   * Luminance above 0.5 means light paragraph text, which picks a translucent white border and
   * light label colors; pure white text gives 1.0, black gives 0.
   */
  private val isDark: Boolean = computeLuminance(paragraphColor) > 0.5f
  private val borderColor: Int =
    if (isDark) Color.argb((255 * 0.22f).toInt(), 0xFF, 0xFF, 0xFF) else Color.argb((255 * 0.22f).toInt(), 0x00, 0x00, 0x00)
  private val textColor: Int =
    if (isDark) {
      if (kind == CitationPillKind.Plain) Color.rgb(0xC7, 0xC7, 0xD1) else Color.rgb(0xD9, 0xD9, 0xE0)
    } else {
      Color.rgb(0x11, 0x11, 0x11)
    }

  private val labelPaint =
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
      textSize = fontSizePx
      color = textColor
    }

  // Cached favicon bitmap, loaded asynchronously for Web kind.
  private var faviconBitmap: Bitmap? = null
  /**
   * Set before the download begins so repeated calls start only one request per span.
   */
  private var downloadStarted = false

  // Weak ref to the host TextView; used to trigger re-measure after the favicon lands.
  private var viewRef: WeakReference<TextView>? = null

  // Cached pill width so getSize() is a cheap field read.
  private var pillWidthPx: Int = 0
  private var labelWidth: Float = 0f

  init {
    measureLabel()
    // File and Plain pills, and Web pills with a null or empty URL, never download anything.
    if (kind == CitationPillKind.Web && !iconUrl.isNullOrEmpty()) {
      val cached = ImageCache.getOriginal(iconUrl)
      if (cached != null) {
        faviconBitmap = cached
      } else {
        startDownload(iconUrl)
      }
    }
  }

  // Attaches the host TextView so the span can re-layout it once the favicon is available.
  fun registerTextView(view: TextView) {
    viewRef = WeakReference(view)
    // If the favicon is already available, re-layout so it gets drawn.
    if (faviconBitmap != null) requestReflow()
  }

  private fun measureLabel() {
    val rawWidth = labelPaint.measureText(label)
    labelWidth = min(rawWidth, maxLabelWidthPx)
    val iconTotal = if (kind != CitationPillKind.Plain) iconSizePx + iconGapPx else 0f
    // At density 2, a Web pill with a 100px label is 24+8+12+100+12 = 156px wide; a Plain pill
    // with an empty label would be 24px, raised to the 40px height so it is never narrower than a
    // circle.
    pillWidthPx = (iconTotal + paddingHPx + labelWidth + paddingHPx).toInt().coerceAtLeast(pillHeightPx.toInt())
  }

  private fun startDownload(url: String) {
    if (downloadStarted) return
    downloadStarted = true
    ImageDownloader.download(context, url) { bitmap ->
      if (bitmap != null) {
        faviconBitmap = bitmap
        // Only a non-null bitmap triggers a reflow; on failure the globe fallback remains.
        requestReflow()
      }
    }
  }

  // Re-setting the span makes the TextView re-layout, then it is redrawn
  // with the newly-cached favicon.
  private fun requestReflow() {
    // Does nothing if registerTextView was never called or the view has been garbage-collected.
    val textView = viewRef?.get() ?: return
    val spannable = textView.text as? Spannable
    if (spannable != null) {
      val start = spannable.getSpanStart(this)
      val end = spannable.getSpanEnd(this)
      // A -1 means this span is no longer attached to the view's text, so there is nothing to
      // re-set.
      if (start != -1 && end != -1) {
        spannable.setSpan(this, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }
    textView.invalidate()
  }

  /**
   * Leaves fm untouched, so the line height comes from the surrounding text alone.
   */
  override fun getSize(
    paint: Paint,
    text: CharSequence?,
    start: Int,
    end: Int,
    fm: Paint.FontMetricsInt?,
  ): Int = pillWidthPx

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
    // Vertically center the pill on the approximate cap height (0.7 × ascent)
    // of the surrounding text.
    val capHeight = -paint.ascent() * 0.7f
    // This simplifies to y - (pillHeight + capHeight) / 2, placing the pill's centre at the middle
    // of the cap height; with ascent -20 and a 40px pill, capHeight is 14 and pillTop is y - 27.
    val pillTop = y.toFloat() - capHeight - (pillHeightPx - capHeight) / 2f
    val pillRect = RectF(x, pillTop, x + pillWidthPx, pillTop + pillHeightPx)

    // Outer border path.
    val borderPaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = borderColor
        strokeWidth = borderWidthPx
      }
    // A stroke straddles its path, so insetting by half its width keeps the whole border inside
    // pillRect; reducing the radius by the same amount keeps the curve concentric with the outer
    // edge.
    val inset = borderWidthPx / 2f
    canvas.drawRoundRect(
      pillRect.left + inset,
      pillRect.top + inset,
      pillRect.right - inset,
      pillRect.bottom - inset,
      cornerRadiusPx - inset,
      cornerRadiusPx - inset,
      borderPaint,
    )

    // Content starts after the left padding and advances past the icon, matching the width
    // measured in measureLabel.
    var cursorX = pillRect.left + paddingHPx

    if (kind != CitationPillKind.Plain) {
      val iconTop = pillRect.top + (pillHeightPx - iconSizePx) / 2f
      val iconRect = RectF(cursorX, iconTop, cursorX + iconSizePx, iconTop + iconSizePx)
      drawIcon(canvas, iconRect)
      cursorX += iconSizePx + iconGapPx
    }

    // Ellipsize label to fit, and vertically center within pill.
    val truncated: CharSequence =
      TextUtils.ellipsize(label, labelPaint, labelWidth, TextUtils.TruncateAt.END) ?: label
    val textHeight = labelPaint.descent() - labelPaint.ascent()
    // Centres the ascent-to-descent box in the pill; subtracting ascent, which is negative,
    // converts the box top into a baseline.
    val textY = pillRect.top + (pillHeightPx - textHeight) / 2f - labelPaint.ascent()
    canvas.drawText(truncated.toString(), cursorX, textY, labelPaint)
  }

  private fun drawIcon(
    canvas: Canvas,
    rect: RectF,
  ) {
    when (kind) {
      CitationPillKind.Web -> drawWebIcon(canvas, rect)
      CitationPillKind.File -> drawFileIcon(canvas, rect)
      CitationPillKind.Plain -> { /* no icon */ }
    }
  }

  private fun drawWebIcon(
    canvas: Canvas,
    rect: RectF,
  ) {
    val bitmap = faviconBitmap
    if (bitmap != null) {
      // Clip favicon to a rounded square.
      val r = 2f * density
      val clipPath =
        Path().apply {
          addRoundRect(rect, r, r, Path.Direction.CW)
        }
      // Restoring in finally keeps the rounded clip from affecting the label drawn afterwards,
      // even if drawing the bitmap throws.
      val saveCount = canvas.save()
      canvas.clipPath(clipPath)
      try {
        // The whole bitmap is scaled into the icon square, with its edges truncated to whole
        // pixels.
        canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()), null)
      } finally {
        canvas.restoreToCount(saveCount)
      }
      return
    }
    // No favicon yet (or failed load) — draw a simple globe glyph (circle + line) in textColor.
    val pen =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = textColor
        strokeWidth = borderWidthPx
      }
    val cx = rect.centerX()
    val cy = rect.centerY()
    // Shrinking by the stroke width keeps the circle's stroke inside the icon square; at density 2
    // the 24px icon gives a 10px radius.
    val radius = rect.width() / 2f - borderWidthPx
    canvas.drawCircle(cx, cy, radius, pen)
    canvas.drawLine(cx - radius, cy, cx + radius, cy, pen)
  }

  private fun drawFileIcon(
    canvas: Canvas,
    rect: RectF,
  ) {
    val pen =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = textColor
        strokeWidth = borderWidthPx
        strokeJoin = Paint.Join.ROUND
      }
    val inset = 1.5f * density
    val left = rect.left + inset
    val top = rect.top + inset
    val right = rect.right - inset
    val bottom = rect.bottom - inset
    // The dog-ear spans 35% of the page width; at density 2 the page is 24 - 2×3 = 18px wide, so
    // the fold is 6.3px.
    val foldSize = (right - left) * 0.35f

    val path =
      Path().apply {
        moveTo(left, top)
        lineTo(right - foldSize, top)
        lineTo(right, top + foldSize)
        lineTo(right, bottom)
        lineTo(left, bottom)
        close()
      }
    canvas.drawPath(path, pen)

    // Fold line (dog-ear).
    canvas.drawLine(right - foldSize, top, right - foldSize, top + foldSize, pen)
    // Together with the previous line this draws the fold's inner corner as an L, closing off the
    // clipped top-right triangle.
    canvas.drawLine(right - foldSize, top + foldSize, right, top + foldSize, pen)
  }

  companion object {
    // Rec. 601 perceptual luminance.
    private fun computeLuminance(color: Int): Float {
      val r = Color.red(color) / 255f
      val g = Color.green(color) / 255f
      val b = Color.blue(color) / 255f
      // Weights sum to 1, so the result stays in 0..1 for any opaque or translucent color; alpha
      // is ignored.
      return 0.299f * r + 0.587f * g + 0.114f * b
    }
  }
}
