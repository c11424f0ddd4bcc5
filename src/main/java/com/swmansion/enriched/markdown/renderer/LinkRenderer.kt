/*
 * Renders a link node into the builder. If the URL uses one of four "otio:" prefixes, the link
 * becomes a citation pill: a single placeholder character carrying both a CitationPillSpan and a
 * LinkSpan. The pill span is also registered with the factory. Any other URL renders the node's
 * children and wraps them in one LinkSpan. Pill labels come from the URL's query parameters.
 */
package com.swmansion.enriched.markdown.renderer

import android.text.Spannable
import android.text.SpannableStringBuilder
import com.swmansion.enriched.markdown.parser.MarkdownASTNode
import com.swmansion.enriched.markdown.spans.CitationPillKind
import com.swmansion.enriched.markdown.spans.CitationPillSpan
import com.swmansion.enriched.markdown.spans.LinkSpan
import java.net.URLDecoder

/**
 * Renderer for Link nodes.
 */
internal class LinkRenderer(
  private val config: RendererConfig,
) : NodeRenderer {
  override fun render(
    node: MarkdownASTNode,
    builder: SpannableStringBuilder,
    onLinkPress: ((String) -> Unit)?,
    onLinkLongPress: ((String) -> Unit)?,
    factory: RendererFactory,
  ) {
    // Without a url attribute, nothing is appended, not even the child text.
    val url = node.getAttribute("url") ?: return

    if (isOtioPillUrl(url)) {
      val pillSpan = createPill(url, factory)
      // A null pill falls through to ordinary link rendering below.
      if (pillSpan != null) {
        val start = builder.length
        // The pill draws itself over this one object replacement character, so start and end cover
        // exactly one char.
        builder.append('\uFFFC')
        val end = builder.length
        val style = factory.blockStyleContext.requireBlockStyle()
        builder.setSpan(pillSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
          LinkSpan(
            url,
            onLinkPress,
            onLinkLongPress,
            factory.styleCache,
            style,
            factory.context,
          ),
          start,
          end,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        factory.registerCitationPillSpan(pillSpan)
        return
      }
    }

    val start = builder.length

    factory.renderChildren(node, builder, onLinkPress, onLinkLongPress)

    val end = builder.length

    // Children that added no text get no span, so an empty link is never clickable.
    if (end > start) {
      val style = factory.blockStyleContext.requireBlockStyle()

      builder.setSpan(
        LinkSpan(
          url,
          onLinkPress,
          onLinkLongPress,
          factory.styleCache,
          style,
          factory.context,
        ),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
    }
  }

  private fun isOtioPillUrl(url: String): Boolean =
    url.startsWith("otio:cite:") ||
      url.startsWith("otio:filecite:") ||
      url.startsWith("otio:expand:") ||
      url.startsWith("otio:collapse:")

  /**
   * Takes everything after the first '?' and splits it on '&'. Pairs without '=' are dropped, a
   * repeated key keeps its last value, and only values are decoded. For example,
   * "otio:cite:1?d=a%20b&x" gives {d="a b"}.
   */
  private fun parseOtioParams(url: String): Map<String, String> {
    val queryStart = url.indexOf('?')
    if (queryStart < 0) return emptyMap()
    val result = HashMap<String, String>()
    for (pair in url.substring(queryStart + 1).split('&')) {
      val eq = pair.indexOf('=')
      if (eq >= 0) {
        val k = pair.substring(0, eq)
        val v = pair.substring(eq + 1)
        // URLDecoder also turns '+' into a space. A malformed escape throws, and then the raw
        // value is kept.
        val decoded = try { URLDecoder.decode(v, "UTF-8") } catch (_: Exception) { v }
        result[k] = decoded
      }
    }
    return result
  }

  private fun createPill(
    url: String,
    factory: RendererFactory,
  ): CitationPillSpan? {
    val params = parseOtioParams(url)
    // Label sources differ by kind. A web cite uses "d" plus an optional "f". A file cite uses
    // "l", or an empty label when "l" is missing. Expand and collapse use "l" or fall back to a
    // default label.
    return when {
      url.startsWith("otio:cite:") ->
        CitationPillSpan(
          factory.context,
          CitationPillKind.Web,
          params["d"].orEmpty(),
          params["f"],
          config.style,
        )
      url.startsWith("otio:filecite:") ->
        CitationPillSpan(
          factory.context,
          CitationPillKind.File,
          params["l"].orEmpty(),
          null,
          config.style,
        )
      url.startsWith("otio:expand:") ->
        CitationPillSpan(
          factory.context,
          CitationPillKind.Plain,
          params["l"] ?: "more",
          null,
          config.style,
        )
      url.startsWith("otio:collapse:") ->
        CitationPillSpan(
          factory.context,
          CitationPillKind.Plain,
          params["l"] ?: "Show less",
          null,
          config.style,
        )
      else -> null
    }
  }
}
