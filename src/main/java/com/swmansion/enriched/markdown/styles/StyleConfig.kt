/*
 * The styles the renderer applies: one per kind of block (only paragraphs here) and one for links.
 */
package com.swmansion.enriched.markdown.styles

/**
 * A block's text size in sp and colour, the space below it in dp, and whether its lines are
 * justified.
 */
data class BlockStyle(
  val fontSize: Float,
  val color: Int,
  val marginBottom: Float,
  val justify: Boolean = false,
)

data class LinkStyle(
  val color: Int,
  val underline: Boolean = true,
)

data class StyleConfig(
  val paragraphStyle: BlockStyle,
  val linkStyle: LinkStyle,
)
