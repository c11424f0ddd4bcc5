/*
 * Defines the three kinds of rendered markdown segments: styled text carrying its image and
 * citation pill spans plus layout hints, a table kept as its AST node, and a math block kept as
 * LaTeX.
 */
package com.swmansion.enriched.markdown

import android.text.SpannableString
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.spans.CitationPillSpan
import com.swmansion.enriched.markdown.spans.ImageSpan

/**
 * Represents a segment of the rendered markdown document.
 */
internal sealed interface RenderSegment {
  /**
   * Besides the text, it records whether justification is needed and the bottom margin of its last
   * element.
   */
  data class Text(
    val styledText: SpannableString,
    val imageSpans: List<ImageSpan>,
    val citationPillSpans: List<CitationPillSpan>,
    val needsJustify: Boolean,
    val lastElementMarginBottom: Float,
  ) : RenderSegment

  data class Table(
    val node: MarkdownASTNode,
  ) : RenderSegment

  data class Math(
    val latex: String,
  ) : RenderSegment
}
