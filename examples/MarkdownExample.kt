/*
 * Plays the markdown library's caller: builds a small tree from its input, serves the icon and the
 * image from a local HTTP server, renders the tree, shows the text segment in a TextView, taps and
 * long-presses the link, prints the segments, spans and callbacks, and saves a PNG of the TextView
 * once the icon has arrived. Run from the project root:
 *   mvn -q test -Dtest=MarkdownExample -Dparagraph="Read the " -DlinkText=guide -Dlink=https://example.com/guide \
 *     -Dcite="otio:cite:1?d=Example%20News" -Dfilecite="otio:filecite:2?l=report.pdf" -Dexpand=otio:expand:3 \
 *     -Dcollapse=otio:collapse:4 -Dicon=examples/icon.png -Dimage=examples/photo.png -Dtable="Name|Value" \
 *     -Dmath="E = mc^2" -Dout=target/markdown.png
 * The served icon's URL is added to the cite URL as its f parameter.
 */
package com.swmansion.enriched.markdown

import android.graphics.Bitmap
import android.graphics.Color
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.parser.MarkdownASTNode.NodeType
import com.swmansion.enriched.markdown.renderer.MarkdownRenderer
import com.swmansion.enriched.markdown.renderer.RendererConfig
import com.swmansion.enriched.markdown.spans.CitationPillSpan
import com.swmansion.enriched.markdown.spans.ImageSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import com.swmansion.enriched.markdown.styles.BlockStyle
import com.swmansion.enriched.markdown.styles.LinkStyle
import com.swmansion.enriched.markdown.styles.StyleConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes the TextView draw real pixels, so the saved PNG shows the rendered
 * text, pills and image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkdownExample {
  private fun input(name: String, default: String) = System.getProperty(name, default)

  /**
   * When given, the url becomes the node's only attribute; children come last as varargs, so
   * content and url must be passed positionally before them.
   */
  private fun node(type: NodeType, content: String = "", url: String? = null, vararg children: MarkdownASTNode) =
    MarkdownASTNode(type, content, listOfNotNull(url?.let { "url" to it }).toMap(), children.toList())

  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val files = mapOf("/icon.png" to input("icon", "examples/icon.png"), "/image.png" to input("image", "examples/photo.png"))
    ImageServer(files.mapValues { File(it.value).readBytes() }).use { server ->
      val iconUrl = server.url("/icon.png")
      val link = input("link", "https://example.com/guide")
      val pills = listOf(input("cite", "otio:cite:1?d=Example%20News") + "&f=$iconUrl") +
        listOf("filecite" to "otio:filecite:2?l=report.pdf", "expand" to "otio:expand:3", "collapse" to "otio:collapse:4")
          .map { (name, default) -> input(name, default) }
      // The paragraph, the table and the math block yield three segments in that order: Text,
      // Table, Math. The pill links have no children. -Dtable is split on the literal |, so the
      // default Name|Value makes one row of two cells.
      val document =
        node(
          NodeType.Document, "", null,
          node(
            NodeType.Paragraph, "", null,
            node(NodeType.Text, input("paragraph", "Read the ")),
            node(NodeType.Link, "", link, node(NodeType.Text, input("linkText", "guide"))),
            node(NodeType.Text, " "),
            *pills.map { node(NodeType.Link, "", it) }.toTypedArray(),
            node(NodeType.Text, " "),
            node(NodeType.Image, "", server.url("/image.png")),
          ),
          node(
            NodeType.Table, "", null,
            node(NodeType.TableRow, "", null, *input("table", "Name|Value").split("|").map { node(NodeType.TableCell, "", null, node(NodeType.Text, it)) }.toTypedArray()),
          ),
          node(NodeType.MathBlock, input("math", "E = mc^2")),
        )
      val style = StyleConfig(BlockStyle(16f, Color.BLACK, 8f), LinkStyle(Color.BLUE))
      val segments =
        MarkdownRenderer(context, RendererConfig(style))
          .render(document, { println("onLinkPress: $it") }, { println("onLinkLongPress: $it") })

      segments.forEach { println("segment: $it") }
      val text = segments.filterIsInstance<RenderSegment.Text>().first()
      val styled = text.styledText
      // Asking for Any returns every span, including the size and colour spans that each paragraph
      // gets; the else branch skips those.
      for (span in styled.getSpans(0, styled.length, Any::class.java)) {
        val what =
          when (span) {
            is LinkSpan -> "LinkSpan ${span.url}"
            is CitationPillSpan -> "CitationPillSpan, pill ${text.citationPillSpans.indexOf(span) + 1} of ${text.citationPillSpans.size}"
            is ImageSpan -> "ImageSpan ${span.url}"
            else -> continue
          }
        val (start, end) = styled.getSpanStart(span) to styled.getSpanEnd(span)
        println("span $start..$end \"${styled.subSequence(start, end)}\": $what")
      }

      val view = showSegment(context, text)
      // The touch goes to the start offset of the LinkSpan that carries -Dlink; first throws when
      // no span carries that URL.
      val linkStart = styled.getSpans(0, styled.length, LinkSpan::class.java).first { it.url == link }.let(styled::getSpanStart)
      println("tap on the link")
      // A 50 ms hold ends before the long-press timeout, so it counts as a tap and prints
      // onLinkPress; the 1000 ms hold that follows prints onLinkLongPress instead.
      view.touch(linkStart, heldMs = 50)
      println("long press on the link")
      view.touch(linkStart, heldMs = 1000)

      println("icon ${if (awaitDownload(context, iconUrl) != null) "arrived" else "failed"}")
      // Relayout measures the spans again with whatever bitmaps have landed. Only the icon was
      // awaited, so the picture may still be its empty placeholder square.
      view.relayout()
      val out = File(input("out", "target/markdown.png"))
      // PNG is lossless, so the quality of 100 has no effect; the output's parent folder must
      // already exist, or outputStream throws.
      out.outputStream().use { view.snapshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("saved ${out.absolutePath} (${view.width}x${view.height})")
    }
  }
}
