/*
 * Plays the Expo host for the Open With module and prints each event it sends, with its whole
 * bundle. The first file opens the app at launch and the others arrive later through onNewIntent,
 * followed by the shared text. Run from the project root:
 *   mvn -q test -Dtest=OpenWithExample -Dfiles=content:examples/photo.png,file:examples/icon.png \
 *     -Dtext="Hello there" -Dreferrer=android-app://com.example.notes -Dreadonly=false -Dobserve=after
 * A content: file is served the way a sharing app serves it; -Dobserve=before starts observing
 * before the later intents arrive, after (the default) once all have arrived.
 */
package expo.modules.openwith

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLConnection

@RunWith(RobolectricTestRunner::class)
class OpenWithExample {
  private fun uriOf(entry: String): Uri {
    val (scheme, path) = entry.split(":", limit = 2)
    val file = File(path).absoluteFile
    return if (scheme == "content") SharedFileProvider.offer(file, URLConnection.guessContentTypeFromName(file.name)) else Uri.fromFile(file)
  }

  @Test
  fun run() {
    val uris = System.getProperty("files", "content:examples/photo.png,file:examples/icon.png").split(",").map(::uriOf)
    val observeBefore = System.getProperty("observe", "after") == "before"
    val shared =
      Intent(Intent.ACTION_PROCESS_TEXT)
        .putExtra(Intent.EXTRA_PROCESS_TEXT, System.getProperty("text", "Hello from another app"))
        .putExtra(Intent.EXTRA_REFERRER, Uri.parse(System.getProperty("referrer", "android-app://com.example.notes")))
        .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, System.getProperty("readonly", "false").toBoolean())

    println("launch: ${uris.first()}")
    val host = OpenWithHost(Intent(Intent.ACTION_VIEW, uris.first()))
    host.module.eventReceiver = { name, body ->
      println("event $name: " + body.keySet().sorted().joinToString { "$it=${body.get(it)}" })
    }
    fun observe() = println("observing").also { host.startObserving() }
    if (observeBefore) observe()
    for (intent in uris.drop(1).map { Intent(Intent.ACTION_VIEW, it) } + shared) {
      println("new intent: ${intent.action} ${intent.data ?: ""}")
      host.newIntent(intent)
    }
    if (!observeBefore) observe()
    host.stopObserving()
  }
}
