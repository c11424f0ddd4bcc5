/*
 * Turns a document node into its segments in order: a Table node into a Table segment, a math
 * block into a Math segment with its LaTeX, and each run of other blocks between them into one
 * Text segment.
 */
package com.swmansion.enriched.markdown.renderer

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import com.swmansion.enriched.markdown.RenderSegment
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.parser.MarkdownASTNode.NodeType

internal class MarkdownRenderer(
  private val context: Context,
  private val config: RendererConfig,
) {
  fun render(
    document: MarkdownASTNode,
    onLinkPress: ((String) -> Unit)?,
    onLinkLongPress: ((String) -> Unit)?,
  ): List<RenderSegment> {
    val segments = mutableListOf<RenderSegment>()
    var factory = RendererFactory(context, config)
    var builder = SpannableStringBuilder()

    fun flushText() {
      if (builder.isEmpty()) return
      segments.add(
        RenderSegment.Text(
          SpannableString(builder),
          factory.imageSpans.toList(),
          factory.citationPillSpans.toList(),
          factory.needsJustify,
          factory.lastBlockStyle?.marginBottom ?: 0f,
        ),
      )
      factory = RendererFactory(context, config)
      builder = SpannableStringBuilder()
    }

    for (node in document.children) {
      when (node.type) {
        NodeType.Table -> {
          flushText()
          segments.add(RenderSegment.Table(node))
        }
        NodeType.MathBlock -> {
          flushText()
          segments.add(RenderSegment.Math(node.content))
        }
        else -> factory.render(node, builder, onLinkPress, onLinkLongPress)
      }
    }
    flushText()
    return segments
  }
}
