/*
 * Holds one shared text with its optional source app and readonly flag.
 */
package expo.modules.openwith

internal data class OpenWithSharedText(
  val text: String,
  val sourceApp: String?,
  val readonly: Boolean
)
