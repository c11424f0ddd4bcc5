/*
 * One node of the markdown tree that the library's caller builds and hands to the renderer: its
 * type, its own text (a Text node's words, a math block's LaTeX), its attributes (the "url" of a
 * link or an image) and its children in order.
 */
package com.swmansion.enriched.markdown.parser

data class MarkdownASTNode(
  val type: NodeType,
  val content: String = "",
  val attributes: Map<String, String> = emptyMap(),
  val children: List<MarkdownASTNode> = emptyList(),
) {
  enum class NodeType {
    Document,
    Paragraph,
    Text,
    Link,
    Image,
    Table,
    TableRow,
    TableCell,
    MathBlock,
  }

  fun getAttribute(name: String): String? = attributes[name]
}
