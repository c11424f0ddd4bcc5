/*
 * Filters incoming intents down to ACTION_VIEW with a content or file URI, copies the referenced
 * bytes into an "open-with" subdirectory of the app cache, and passes the resulting OpenWithFile
 * to OpenWithStore.enqueue. process drives the path: scheme checks, then a guard against file URIs
 * inside the app's own data directories, then copyToCache. copyToCache gathers name and size
 * through queryDisplayMetadata and a MIME type through resolveMime before streaming the content.
 * Copy failures are logged and nothing is enqueued, yet process still reports the intent as
 * handled.
 */
package expo.modules.openwith

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Copies the data behind an `ACTION_VIEW` [Intent] into the module's private cache directory and
 * enqueues an [OpenWithFile]. Returns `true` if the handler "owns" the intent (i.e. it was an
 * `ACTION_VIEW` with a content/file URI), `false` otherwise.
 */
object OpenWithIntentHandler {
  private const val TAG = "OpenWithIntent"

  /**
   * Returns false only for intents it does not recognize (null, another action, no data, another
   * scheme); every content or file VIEW intent returns true even when nothing gets enqueued.
   */
  fun process(context: Context, intent: Intent?): Boolean {
    if (intent == null) {
      return false
    }
    if (intent.action != Intent.ACTION_VIEW) {
      return false
    }
    val data = intent.data ?: return false
    // Lowercasing with Locale.US lets "FILE" or "Content" match the ContentResolver constants
    // regardless of device locale.
    val scheme = data.scheme?.lowercase(Locale.US) ?: return false
    if (scheme != ContentResolver.SCHEME_CONTENT && scheme != ContentResolver.SCHEME_FILE) {
      return false
    }
    // A file URI pointing into this app's own data directories is refused but still reported as
    // handled, so nothing is copied from there.
    if (scheme == ContentResolver.SCHEME_FILE && isInAppDataDir(context, data)) {
      Log.w(TAG, "ignoring file URI inside the app data directory: $data")
      return true
    }
    val copy = copyToCache(context, data)
    if (copy != null) {
      OpenWithStore.enqueue(copy)
    }
    return true
  }

  /**
   * Fails closed: a missing path or a path that cannot be canonicalized counts as inside. The
   * `return true` in the lambda is a non-local return from this function, so an uncanonicalizable
   * data dir also counts as inside.
   */
  private fun isInAppDataDir(context: Context, uri: Uri): Boolean {
    val path = uri.path ?: return true
    val file = runCatching { File(path).canonicalPath }.getOrNull() ?: return true
    val dirs = mutableListOf<String?>(context.applicationInfo.dataDir)
    // The device-protected data directory only exists from API 24 (N), so it is checked only
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      dirs.add(context.applicationInfo.deviceProtectedDataDir)
    }
    return dirs.filterNotNull().any { dir ->
      val base = runCatching { File(dir).canonicalPath }.getOrNull() ?: return true
      // Appending the separator stops a sibling like "/data/app2" matching base "/data/app";
      // equality covers the directory itself.
      file == base || file.startsWith(base + File.separator)
    }
  }

  private fun copyToCache(context: Context, uri: Uri): OpenWithFile? {
    var (name, size) = queryDisplayMetadata(context, uri)
    val mime = resolveMime(context, uri, name)

    val tmpDir = File(context.cacheDir, "open-with")
    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
      Log.e(TAG, "failed to create cache dir: ${tmpDir.absolutePath}")
      return null
    }

    // Replacing '/' and NUL keeps the display name to a single path segment inside tmpDir; a null
    // name becomes "file".
    val sanitizedName = (name ?: "file").replace('/', '_').replace('\u0000', '_')
    // The millisecond prefix keeps same-named files copied at different times apart, e.g.
    // "<millis>-report.pdf".
    val target = File(tmpDir, "${System.currentTimeMillis()}-$sanitizedName")

    return try {
      // The `return null` inside run leaves copyToCache directly when no stream is available; the
      // target file is only opened inside the use block, so no empty copy is created then.
      context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(target).use { output ->
          input.copyTo(output)
        }
      } ?: run {
        Log.e(TAG, "openInputStream returned null for $uri")
        return null
      }

      // Missing metadata is backfilled: the sanitized name stands in for the display name and the
      // copied file's length for the size.
      val copiedUri = Uri.fromFile(target).toString()
      if (name == null) {
        name = sanitizedName
      }
      if (size == null && target.exists()) {
        size = target.length()
      }
      OpenWithFile(copiedUri, name, mime, size)
    } catch (t: Throwable) {
      Log.e(TAG, "copy failed src=$uri dst=${target.absolutePath}", t)
      runCatching { if (target.exists()) target.delete() }
      null
    }
  }

  /** Returns (displayName, size). Null for either piece if it can't be determined cheaply. */
  private fun queryDisplayMetadata(context: Context, uri: Uri): Pair<String?, Long?> {
    // Size is taken from the file itself; File.length reports 0 for missing files, so takeIf turns
    // 0 into null (unknown).
    if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
      val nameFromPath = uri.lastPathSegment
      val sizeFromFile = runCatching { File(uri.path ?: "").length().takeIf { it > 0 } }.getOrNull()
      return nameFromPath to sizeFromFile
    }
    val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    // A null cursor or a provider exception falls back to the last path segment with unknown size,
    // while an empty cursor yields (null, null).
    val result = runCatching {
      context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) {
          return@use null to null
        }
        // getColumnIndex returns -1 for absent columns, so both the index and the null check guard
        // each read.
        val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
        val name = if (nameIdx >= 0 && !cursor.isNull(nameIdx)) cursor.getString(nameIdx) else null
        val size = if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) cursor.getLong(sizeIdx) else null
        name to size
      }
    }.getOrNull()
    return result ?: (uri.lastPathSegment to null)
  }

  /**
   * Order is ContentResolver type, then the display name's extension, then the URL's extension;
   * e.g. a name "Notes.TXT" with no reported type gives "txt".
   */
  private fun resolveMime(context: Context, uri: Uri, displayName: String?): String {
    // Prefer the type reported by the ContentResolver.
    runCatching { context.contentResolver.getType(uri) }.getOrNull()?.takeIf { it.isNotBlank() }
      ?.let { return it }

    // Fallback: derive from display name or from the path extension.
    val extension = sequenceOf(
      displayName?.substringAfterLast('.', ""),
      MimeTypeMap.getFileExtensionFromUrl(uri.toString())
    )
      .firstNotNullOfOrNull { value -> value?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } }
      ?: return "application/octet-stream"

    // Extensions MimeTypeMap does not know also end as "application/octet-stream".
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
  }
}
