/*
 * Robolectric tests drive OpenWithModule through OpenWithHost, which starts an Activity with a
 * launch intent, runs the package's lifecycle listeners and keeps each event the module sends.
 * Shared files come either as content URIs served by SharedFileProvider or as file URIs in a JUnit
 * temporary folder. Each test feeds intents through the launch intent or newIntent, toggles
 * observation, and compares the collected event names and bundle fields.
 */
package expo.modules.openwith

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenWithModuleTest {
  @get:Rule
  val tmp = TemporaryFolder()

  private val context = RuntimeEnvironment.getApplication()

  /** The stores outlive a test: whatever is still buffered is taken off here. */
  @After
  fun drainStores() {
    // The empty Intent adds nothing of its own, so starting observation flushes whatever earlier
    // tests left buffered into this throwaway host, and stopping leaves the stores unobserved for
    // the next test.
    OpenWithHost(Intent()).apply {
      startObserving()
      stopObserving()
    }
  }

  private fun sharedFile(name: String, text: String) = tmp.newFile(name).apply { writeText(text) }

  private fun view(uri: Uri) = Intent(Intent.ACTION_VIEW, uri)

  private fun processText(text: String) =
    Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)

  /**
   * Sorting the keys gives a map that compares equal however the bundle was filled; values stay as
   * stored, so size compares as a Long such as 6L.
   */
  private fun Bundle.fields() = keySet().sorted().associateWith { get(it) }

  @Test
  fun contentUriAtLaunchIsCopiedToCacheAndSent() {
    val uri = SharedFileProvider.offer(sharedFile("report.pdf", "%PDF-1"), "application/pdf")
    val host = OpenWithHost(view(uri))
    host.startObserving()

    // single() fails the test if the launch intent produced no event or more than one.
    val (name, event) = host.events.single()
    assertEquals("onFileOpened", name)
    val copy = File(Uri.parse(event.getString("uri")).path!!)
    assertEquals(File(context.cacheDir, "open-with"), copy.parentFile)
    // The expected copy name is digits, a dash, then the shared name, e.g. 42-report.pdf.
    assertTrue(copy.name, copy.name.matches(Regex("\\d+-report\\.pdf")))
    assertEquals("%PDF-1", copy.readText())
    assertEquals(
      mapOf("mime" to "application/pdf", "name" to "report.pdf", "size" to 6L, "uri" to "file://${copy.path}"),
      event.fields(),
    )
  }

  @Test
  fun mimeFallsBackToExtensionThenOctetStream() {
    val host = OpenWithHost(Intent(Intent.ACTION_MAIN))
    host.startObserving()
    // A null MIME makes the provider's getType return null, so the type must come from the
    // extension, matched regardless of case here (TXT gives text/plain), while the unknown qqq
    // falls back to application/octet-stream.
    host.newIntent(view(SharedFileProvider.offer(sharedFile("Notes.TXT", "a"), null)))
    host.newIntent(view(SharedFileProvider.offer(sharedFile("blob.qqq", "b"), null)))

    assertEquals(listOf("text/plain", "application/octet-stream"), host.events.map { it.second.getString("mime") })
  }

  @Test
  fun fileUriIsCopiedUnlessInsideAppData() {
    val host = OpenWithHost(view(Uri.fromFile(sharedFile("photo.png", "png!"))))
    host.startObserving()
    val own = File(context.applicationInfo.dataDir, "secret.png").apply { writeText("mine") }

    // The file under the app's data directory counts as handled, yet it adds no event, and the
    // cache ends up holding only the photo copy.
    assertTrue(host.newIntent(view(Uri.fromFile(own))))
    val event = host.events.single().second
    assertEquals(listOf("photo.png", "image/png", 4L), listOf(event.getString("name"), event.getString("mime"), event.getLong("size")))
    assertEquals("png!", File(Uri.parse(event.getString("uri")).path!!).readText())
    assertEquals(1, File(context.cacheDir, "open-with").list()!!.size)
  }

  @Test
  fun processTextSendsSelectionWithReferrerAndReadonly() {
    val host = OpenWithHost(Intent(Intent.ACTION_MAIN))
    host.startObserving()
    host.newIntent(
      processText("hello")
        .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.notes"))
        .putExtra(Intent.EXTRA_REFERRER_NAME, "ignored")
        .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true),
    )
    // With no EXTRA_REFERRER, the name extra is expected to be read the same way.
    host.newIntent(processText("second").putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.example.mail"))
    // With no referrer at all, the sourceApp key is expected to be absent rather than null.
    host.newIntent(processText("third"))
    // Whitespace-only text is still reported as handled but sends nothing, which is why the
    // expected list holds three bodies.
    assertTrue(host.newIntent(processText("  \n")))

    assertEquals(
      listOf(
        mapOf("readonly" to true, "sourceApp" to "com.example.notes", "text" to "hello"),
        mapOf("readonly" to false, "sourceApp" to "com.example.mail", "text" to "second"),
        mapOf("readonly" to false, "text" to "third"),
      ),
      host.events.map { (name, body) -> assertEquals("onTextShared", name).let { body.fields() } },
    )
  }

  @Test
  fun eventsBufferUntilObservedAndAgainAfterStop() {
    val host = OpenWithHost(view(Uri.fromFile(sharedFile("a.txt", "a"))))
    host.newIntent(processText("t"))
    host.newIntent(view(Uri.fromFile(sharedFile("b.txt", "b"))))
    assertTrue(host.events.isEmpty())

    host.startObserving()
    // Buffered events keep their arrival order; the text event has no name field, hence the null.
    assertEquals(listOf("a.txt", "b.txt", null), host.events.map { it.second.getString("name") })
    host.stopObserving()
    host.newIntent(view(Uri.fromFile(sharedFile("c.txt", "c"))))
    // After stopObserving, the c.txt event is buffered again, so the count stays at 3 until
    // observation restarts.
    assertEquals(3, host.events.size)
    host.startObserving()
    assertEquals("c.txt", host.events.last().second.getString("name"))
  }

  @Test
  fun capturedIntentIsClearedAndNotCapturedTwice() {
    val host = OpenWithHost(Intent(Intent.ACTION_MAIN))
    host.startObserving()
    val intent = view(Uri.fromFile(sharedFile("once.txt", "1"))).putExtra("k", "v")

    assertTrue(host.newIntent(intent))
    // The second call still returns true, but the first call emptied the intent's data, action and
    // extras, so no second event appears.
    assertTrue(host.newIntent(intent))
    assertEquals(1, host.events.size)
    assertEquals(listOf(null, null, null), listOf(intent.data, intent.action, intent.extras))
    val other = Intent(Intent.ACTION_SEND)
    // ACTION_SEND is not handled, and the intent keeps its action.
    assertFalse(host.newIntent(other))
    assertEquals(Intent.ACTION_SEND, other.action)
    assertNull(host.events.getOrNull(1))
  }
}
