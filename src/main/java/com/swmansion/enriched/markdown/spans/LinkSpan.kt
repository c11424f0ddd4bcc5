/*
 * Makes a link's text clickable and paints it in the link colour, underlined as the style says, at
 * the size of the block it stands in. A tap calls onLinkPress with the URL, a long press
 * onLinkLongPress.
 */
package com.swmansion.enriched.markdown.spans

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import com.swmansion.enriched.markdown.styles.BlockStyle
import com.swmansion.enriched.markdown.styles.StyleCache

internal class LinkSpan(
  val url: String,
  private val onLinkPress: ((String) -> Unit)?,
  private val onLinkLongPress: ((String) -> Unit)?,
  private val styleCache: StyleCache,
  private val style: BlockStyle,
  private val context: Context,
) : ClickableSpan() {
  override fun onClick(widget: View) {
    onLinkPress?.invoke(url)
  }

  fun onLongClick() {
    onLinkLongPress?.invoke(url)
  }

  override fun updateDrawState(ds: TextPaint) {
    ds.color = styleCache.linkColor
    ds.isUnderlineText = styleCache.linkUnderline
    ds.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.fontSize, context.resources.displayMetrics)
  }
}
