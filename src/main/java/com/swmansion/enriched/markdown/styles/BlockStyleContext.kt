/*
 * Holds the style of the block being rendered, so that inline nodes such as links take their size
 * from it.
 */
package com.swmansion.enriched.markdown.styles

internal class BlockStyleContext {
  var blockStyle: BlockStyle? = null

  /**
   * Inline nodes are only rendered inside a block; one outside any block is a fault of the tree.
   */
  fun requireBlockStyle(): BlockStyle = checkNotNull(blockStyle) { "inline node outside a block" }
}
