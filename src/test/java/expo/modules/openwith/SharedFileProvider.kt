/*
 * A sharing app's side, for the tests and the example: serves each offered file at
 * content://AUTHORITY/<n>/<name> with its bytes, display name, size and the MIME type it was
 * offered with.
 */
package expo.modules.openwith

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/**
 * Serves offered files from the static map: query gives the display name and byte length, getType
 * the MIME passed to offer, and openFile a read-only descriptor. An unknown URI throws in query
 * and openFile but yields null from getType.
 */
class SharedFileProvider : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      val file = offered.getValue(uri).first
      addRow(arrayOf(file.name, file.length()))
    }

  override fun getType(uri: Uri) = offered[uri]?.second

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(offered.getValue(uri).first, ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?) = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    private const val AUTHORITY = "com.example.sharer.files"
    private val offered = HashMap<Uri, Pair<File, String?>>()

    fun offer(file: File, mime: String?): Uri {
      // Registered on every offer so the content resolver can reach this authority.
      Robolectric.setupContentProvider(SharedFileProvider::class.java, AUTHORITY)
      val uri = Uri.parse("content://$AUTHORITY/${offered.size}/${file.name}")
      offered[uri] = file to mime
      return uri
    }
  }
}
