/*
 * What the renderers need besides the tree: the styles.
 */
package com.swmansion.enriched.markdown.renderer

import com.swmansion.enriched.markdown.styles.StyleConfig

internal data class RendererConfig(
  val style: StyleConfig,
)
