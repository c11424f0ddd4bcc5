/*
 * Selects which icon, if any, a citation pill draws before its label.
 */
package com.swmansion.enriched.markdown.spans

internal enum class CitationPillKind {
  Web,
  File,
  Plain,
}
