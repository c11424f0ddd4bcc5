/*
 * The link paint values that every LinkSpan reads on each draw, resolved once per render from the
 * StyleConfig.
 */
package com.swmansion.enriched.markdown.styles

internal class StyleCache(
  config: StyleConfig,
) {
  val linkColor: Int = config.linkStyle.color
  val linkUnderline: Boolean = config.linkStyle.underline
}
