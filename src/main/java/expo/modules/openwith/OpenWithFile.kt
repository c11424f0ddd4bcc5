package expo.modules.openwith

/**
 * Represents a file delivered to the app by another application via an Android open-with
 * intent. The `uri` is always a `file://` URI pointing at a copy the module itself owns in
 * `{cacheDir}/open-with/`.
 *
 * This is the entry stored in [OpenWithStore] and emitted to JS on `onFileOpened`.
 */
internal data class OpenWithFile(
  val uri: String,
  val name: String,
  val mime: String,
  val size: Long?
)
