/*
 * Renders the nodes of one text segment into a SpannableStringBuilder: text as it is, links
 * through LinkRenderer, an image as one U+FFFC character under an ImageSpan, and each paragraph
 * under its block style, on a line of its own. It collects the segment's citation pill and image
 * spans, and notes the blocks' justification and the last block's style.
 */
package com.swmansion.enriched.markdown.renderer

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.parser.MarkdownASTNode.NodeType
import com.swmansion.enriched.markdown.spans.CitationPillSpan
import com.swmansion.enriched.markdown.spans.ImageSpan
import com.swmansion.enriched.markdown.styles.BlockStyle
import com.swmansion.enriched.markdown.styles.BlockStyleContext
import com.swmansion.enriched.markdown.styles.StyleCache

internal class RendererFactory(
  val context: Context,
  private val config: RendererConfig,
) {
  val blockStyleContext = BlockStyleContext()
  val styleCache = StyleCache(config.style)
  val citationPillSpans = mutableListOf<CitationPillSpan>()
  val imageSpans = mutableListOf<ImageSpan>()
  var needsJustify = false
  var lastBlockStyle: BlockStyle? = null
  private val linkRenderer = LinkRenderer(config)

  fun registerCitationPillSpan(span: CitationPillSpan) {
    citationPillSpans.add(span)
  }

  fun renderChildren(
    node: MarkdownASTNode,
    builder: SpannableStringBuilder,
    onLinkPress: ((String) -> Unit)?,
    onLinkLongPress: ((String) -> Unit)?,
  ) {
    for (child in node.children) {
      render(child, builder, onLinkPress, onLinkLongPress)
    }
  }

  fun render(
    node: MarkdownASTNode,
    builder: SpannableStringBuilder,
    onLinkPress: ((String) -> Unit)?,
    onLinkLongPress: ((String) -> Unit)?,
  ) {
    when (node.type) {
      NodeType.Text -> builder.append(node.content)
      NodeType.Link -> linkRenderer.render(node, builder, onLinkPress, onLinkLongPress, this)
      NodeType.Image -> {
        // Without a url attribute, an image adds nothing.
        val url = node.getAttribute("url") ?: return
        val span = ImageSpan(context, url)
        builder.append('\uFFFC')
        builder.setSpan(span, builder.length - 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        imageSpans.add(span)
      }
      NodeType.Paragraph -> renderBlock(node, config.style.paragraphStyle, builder, onLinkPress, onLinkLongPress)
      else -> renderChildren(node, builder, onLinkPress, onLinkLongPress)
    }
  }

  private fun renderBlock(
    node: MarkdownASTNode,
    style: BlockStyle,
    builder: SpannableStringBuilder,
    onLinkPress: ((String) -> Unit)?,
    onLinkLongPress: ((String) -> Unit)?,
  ) {
    if (builder.isNotEmpty()) builder.append('\n')
    val start = builder.length
    blockStyleContext.blockStyle = style
    renderChildren(node, builder, onLinkPress, onLinkLongPress)
    blockStyleContext.blockStyle = null
    val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.fontSize, context.resources.displayMetrics)
    builder.setSpan(AbsoluteSizeSpan(sizePx.toInt()), start, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    builder.setSpan(ForegroundColorSpan(style.color), start, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    needsJustify = needsJustify || style.justify
    lastBlockStyle = style
  }
}
