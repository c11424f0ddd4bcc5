/*
 * Shows a RenderSegment.Text in a TextView: sets its text as a Spannable, lets its LinkSpans answer
 * a tap and a long press, and registers each pill and image span with the view, so that an icon or
 * a picture that arrives later is laid out and drawn.
 */
package com.swmansion.enriched.markdown

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.swmansion.enriched.markdown.spans.LinkSpan

internal object SegmentTextBinder {
  fun bind(
    view: TextView,
    segment: RenderSegment.Text,
  ) {
    view.movementMethod = LinkPressMovementMethod
    view.setText(segment.styledText, TextView.BufferType.SPANNABLE)
    segment.citationPillSpans.forEach { it.registerTextView(view) }
    segment.imageSpans.forEach { it.registerTextView(view) }
  }

  /**
   * A touch released before the long-press timeout is a tap, which LinkMovementMethod turns into
   * the link's onClick; one held longer over a link calls its onLongClick instead.
   */
  private object LinkPressMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(
      widget: TextView,
      buffer: Spannable,
      event: MotionEvent,
    ): Boolean {
      val held = event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()
      if (event.action == MotionEvent.ACTION_UP && held) {
        val layout = widget.layout
        val x = event.x - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x)
        val link = buffer.getSpans(offset, offset, LinkSpan::class.java).firstOrNull()
        if (link != null) {
          link.onLongClick()
          return true
        }
      }
      return super.onTouchEvent(widget, buffer, event)
    }
  }
}
