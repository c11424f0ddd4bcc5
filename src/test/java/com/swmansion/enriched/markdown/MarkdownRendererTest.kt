/*
 * Renders small hand-built trees through MarkdownRenderer and checks the segments, spans,
 * callbacks and drawing that come out. Helpers build Text, Link and Paragraph nodes and render
 * them with callbacks that record each pressed URL, and renderText expects exactly one Text
 * segment. Images and favicons come from a local ImageServer serving two generated 16×16 PNGs;
 * each test gets its own server, and @After stops it. A pill's drawing is checked by recording
 * which Canvas calls it makes, and a view's drawing by counting the pixels of one colour in a
 * snapshot.
 */
package com.swmansion.enriched.markdown

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.TextPaint
import android.widget.TextView
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.parser.MarkdownASTNode.NodeType
import com.swmansion.enriched.markdown.renderer.MarkdownRenderer
import com.swmansion.enriched.markdown.renderer.RendererConfig
import com.swmansion.enriched.markdown.spans.CitationPillSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import com.swmansion.enriched.markdown.styles.BlockStyle
import com.swmansion.enriched.markdown.styles.LinkStyle
import com.swmansion.enriched.markdown.styles.StyleConfig
import com.swmansion.enriched.markdown.utils.text.ImageCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarkdownRendererTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * justify = true and the 8 dp margin are what the mixed-document test reads back as needsJustify
   * and lastElementMarginBottom.
   */
  private val style = StyleConfig(BlockStyle(16f, Color.BLACK, 8f, justify = true), LinkStyle(Color.BLUE))
  private val pressed = mutableListOf<String>()
  private val longPressed = mutableListOf<String>()
  private val server = ImageServer(mapOf("/red.png" to png(Color.RED), "/blue.png" to png(Color.BLUE)))

  @After
  fun stopServer() = server.close()

  private fun png(color: Int) =
    ByteArrayOutputStream().also {
      Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

  private fun text(content: String) = MarkdownASTNode(NodeType.Text, content)

  private fun link(url: String?, vararg children: MarkdownASTNode) =
    MarkdownASTNode(NodeType.Link, attributes = listOfNotNull(url?.let { "url" to it }).toMap(), children = children.toList())

  private fun paragraph(vararg children: MarkdownASTNode) = MarkdownASTNode(NodeType.Paragraph, children = children.toList())

  private fun render(vararg blocks: MarkdownASTNode) =
    MarkdownRenderer(context, RendererConfig(style))
      .render(MarkdownASTNode(NodeType.Document, children = blocks.toList()), pressed::add, longPressed::add)

  /**
   * single() throws unless the tree yields exactly one segment, so only trees without a table or
   * math block use it.
   */
  private fun renderText(vararg blocks: MarkdownASTNode) = render(*blocks).single() as RenderSegment.Text

  /**
   * Only pixels exactly equal to the colour are counted, so blended edge pixels add nothing.
   */
  private fun TextView.pixels(color: Int): Int {
    val bitmap = snapshot()
    return IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }.count { it == color }
  }

  /** Records what a pill draws: its border, its icon and its label. */
  private class RecordingCanvas : Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
    val drawn = mutableListOf<String>()

    override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) {
      drawn += "border"
    }

    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
      drawn += "globe"
    }

    override fun drawPath(path: Path, paint: Paint) {
      drawn += "file"
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
      drawn += "favicon"
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
      drawn += "label:$text"
    }
  }

  /**
   * The pill is drawn at x 0, on a line from top 0 to bottom 40 with its baseline at 30, on the
   * 400×40 canvas, with 16 px text.
   */
  private fun drawPill(span: CitationPillSpan) =
    RecordingCanvas().also { span.draw(it, "\uFFFC", 0, 1, 0f, 0, 30, 40, TextPaint().apply { textSize = 16f }) }.drawn

  @Test
  fun linkTextIsOneLinkSpanAnsweringTapAndLongPress() {
    // "See " is four characters and "the docs" eight, so the link covers 4 to 12.
    val segment = renderText(paragraph(text("See "), link("https://example.com", text("the docs")), text(".")))
    val spans = segment.styledText.getSpans(0, segment.styledText.length, LinkSpan::class.java)
    assertEquals("See the docs.", segment.styledText.toString())
    assertEquals(listOf(4 to 12), spans.map { segment.styledText.getSpanStart(it) to segment.styledText.getSpanEnd(it) })

    val view = showSegment(context, segment)
    // Offset 6 lies inside "the docs", so the short hold is a tap and the long one a long press
    // that does not also tap; offset 1 lies in "See", so its tap reaches no link, and each list
    // ends with one URL.
    view.touch(6, heldMs = 50)
    view.touch(6, heldMs = 1000)
    view.touch(1, heldMs = 50)
    assertEquals(listOf("https://example.com"), pressed)
    assertEquals(listOf("https://example.com"), longPressed)
  }

  @Test
  fun linkWithoutUrlOrTextAddsNoSpan() {
    // The first link has text but no url, and the second has a url but no text; neither adds
    // characters or a LinkSpan, which leaves "ab".
    val segment = renderText(paragraph(text("a"), link(null, text("hidden")), link("https://example.com"), text("b")))
    assertEquals("ab", segment.styledText.toString())
    assertEquals(0, segment.styledText.getSpans(0, 2, LinkSpan::class.java).size)
  }

  @Test
  fun otioUrlsBecomePillsWithTheirLabels() {
    val urls =
      listOf(
        "otio:cite:1?d=Example%20Site+news&x",
        "otio:filecite:2",
        "otio:expand:3",
        "otio:collapse:4",
        "otio:filecite:5?l=" + "quarterly-report-".repeat(6) + "final.pdf",
      )
    val segment = renderText(paragraph(*urls.map { link(it, text("ignored")) }.toTypedArray()))
    val styled = segment.styledText
    assertEquals("\uFFFC".repeat(5), styled.toString())
    val pills = urls.indices.map { styled.getSpans(it, it + 1, CitationPillSpan::class.java).single() }
    assertEquals(urls, urls.indices.map { styled.getSpans(it, it + 1, LinkSpan::class.java).single().url })
    assertEquals(pills, segment.citationPillSpans)
    assertTrue(pills.all { styled.getSpanEnd(it) - styled.getSpanStart(it) == 1 })

    val drawn = pills.map(::drawPill)
    // The cite pill decodes %20 and + to spaces and leaves out the stray &x; a filecite without l
    // gets the file icon and an empty label; expand and collapse draw only their fixed labels.
    assertEquals(
      listOf(
        listOf("border", "globe", "label:Example Site news"),
        listOf("border", "file", "label:"),
        listOf("border", "label:more"),
        listOf("border", "label:Show less"),
      ),
      drawn.take(4),
    )
    // The fifth file name is 111 characters long, so its label is cut and ends with an ellipsis.
    val longLabel = drawn.last().last()
    assertTrue(longLabel, longLabel.startsWith("label:quarterly-report-") && longLabel.endsWith("…"))
  }

  @Test
  fun faviconIsDownloadedOnceCachedAndDrawnInTheView() {
    val icon = server.url("/red.png")
    val segment = renderText(paragraph(link("otio:cite:1?d=a&f=$icon"), link("otio:cite:2?d=b&f=$icon")))
    val view = showSegment(context, segment)
    // The first pill waits for the main looper; the second may already find the icon in the cache.
    val before = view.pixels(Color.RED)
    // Clearing the flag means that the check below sees only an invalidation caused by the
    // arriving icon.
    shadowOf(view).clearWasInvalidated()

    assertEquals(16, awaitDownload(context, icon)!!.width)
    assertTrue(shadowOf(view).wasInvalidated())
    assertTrue(view.pixels(Color.RED) > before)

    // This pill is created after the download, so it draws the favicon at once.
    val later = renderText(paragraph(link("otio:cite:3?d=c&f=$icon"))).citationPillSpans.single()
    assertEquals(listOf("border", "favicon", "label:c"), drawPill(later))
    // There is one request in all: the two pills shared a single download, and the later pill
    // found the icon in ImageCache.
    assertEquals(mapOf("/red.png" to 1), server.requests)
  }

  @Test
  fun failedFaviconKeepsTheGlobe() {
    // The server answers this path with 404, so the download yields null and nothing is cached.
    val icon = server.url("/missing.png")
    val pill = renderText(paragraph(link("otio:cite:1?d=a&f=$icon"))).citationPillSpans.single()

    assertNull(awaitDownload(context, icon))
    assertNull(ImageCache.getOriginal(icon))
    assertEquals(listOf("border", "globe", "label:a"), drawPill(pill))
  }

  @Test
  fun documentRendersTextTableAndMathInOrderWithItsImages() {
    val image = server.url("/blue.png")
    val table = MarkdownASTNode(NodeType.Table, children = listOf(MarkdownASTNode(NodeType.TableRow)))
    val segments =
      render(
        paragraph(text("Intro "), MarkdownASTNode(NodeType.Image, attributes = mapOf("url" to image))),
        table,
        MarkdownASTNode(NodeType.MathBlock, "x^2"),
        paragraph(text("One")),
        paragraph(text("Two")),
      )

    // The table and the math block split the text, so the intro paragraph and the two trailing
    // paragraphs form the first and the last Text segment.
    assertEquals(listOf("Text", "Table", "Math", "Text"), segments.map { it::class.simpleName })
    val intro = segments[0] as RenderSegment.Text
    assertEquals("Intro \uFFFC", intro.styledText.toString())
    assertEquals(listOf(6), intro.imageSpans.map { intro.styledText.getSpanStart(it) })
    assertEquals(listOf(true, 8f), listOf(intro.needsJustify, intro.lastElementMarginBottom))
    assertEquals(table, (segments[1] as RenderSegment.Table).node)
    assertEquals("x^2", (segments[2] as RenderSegment.Math).latex)
    // Consecutive paragraphs share one Text segment, joined by the newline that renderBlock puts
    // before every block but the first.
    assertEquals("One\nTwo", (segments[3] as RenderSegment.Text).styledText.toString())

    val view = showSegment(context, intro)
    awaitDownload(context, image)
    view.relayout()
    assertTrue(view.pixels(Color.BLUE) > 0)
  }
}
