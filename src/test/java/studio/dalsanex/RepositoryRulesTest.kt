package studio.dalsanex

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import studio.dalsanex.data.Settings
import studio.dalsanex.data.StudioDatabase
import studio.dalsanex.data.studioSettings
import androidx.datastore.preferences.core.edit
import studio.dalsanex.domain.Aspect
import studio.dalsanex.domain.Mode
import studio.dalsanex.network.StudioRepository
import studio.dalsanex.stubs.AndroidKeyStoreStandIn

/** StudioRepository against scripted replies on this machine's port 443 (both the proxy's and the image service's names). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RepositoryRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Scripted replies keyed by request path only; the proxy's and the image service's paths share
     * one server.
     */
    private val replies = mutableMapOf<String, Triple<Int, String, String>>()
    /**
     * Guarded with synchronized because the server's handler runs off the test thread.
     */
    private val calls = mutableListOf<String>()
    private lateinit var server: HttpsServer
    private lateinit var settings: Settings
    private lateinit var repository: StudioRepository
    /**
     * A small 8 by 6 PNG in Base64 with NO_WRAP, so it fits on one NDJSON or event-stream line.
     */
    private val png = Base64.encodeToString(ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)

    @Before
    fun start() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        // TLS identity for the local server, read from target/stub-tls.p12.
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/stub-tls.p12").use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        // Binds loopback port 443; a backlog of 0 leaves the queue length to the system.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(calls) { calls += path }
            // Any path not scripted answers 404 with "{}".
            val (status, type, body) = replies[path] ?: Triple(404, "application/json", "{}")
            exchange.responseHeaders["Content-Type"] = type
            // A length of 0 here makes the response chunked, so bodies of any size can follow.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        settings = Settings(context)
        runBlocking {
            // Clearing the settings store first gives each test a fresh install before the proxy
            // is set.
            context.studioSettings.edit { it.clear() }
            settings.setProxy("https://localhost")
        }
        settings.saveSession("https://localhost", "session", "painter@studio.example", false, false)
        // An in-memory database, so creations saved in one test are gone in the next.
        repository = StudioRepository(context, settings, Room.inMemoryDatabaseBuilder(context, StudioDatabase::class.java).build().creations())
    }

    @After
    fun stop() = server.stop(0)

    private fun reply(path: String, body: String, status: Int = 200, type: String = "application/json") {
        replies[path] = Triple(status, type, body)
    }

    /**
     * Paints "A harbour" with the first artist in Frame aspect at faithfulness 0.5, as a Photo or
     * Prompt request; onPreview receives each preview file path.
     */
    private fun generate(photo: Boolean = false, onPreview: suspend (String) -> Unit = {}) = runBlocking {
        repository.generate("A harbour", repository.artists.first(), if (photo) Mode.Photo else Mode.Prompt, Aspect.Frame, null, 0.5f, onPreview)
    }

    /**
     * Gives the thrown exception's message, or null when the block finishes.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun proxyStreamGivesPreviewThenCompleteAndFailsOnErrorsOrAnEarlyEnd() {
        val stream = "application/x-ndjson"
        // Two NDJSON lines: a preview, then the complete image with remaining 4, which becomes
        // repository.remaining.
        reply("/v1/generate", """{"type":"preview","image":"$png"}""" + "\n" + """{"type":"complete","image":"$png","remaining":4}""", type = stream)
        var preview: String? = null
        val creation = generate { preview = it; assertTrue(File(it).exists()) }
        // The preview file exists while the callback runs but is deleted once generate returns.
        assertFalse(File(preview!!).exists())
        assertEquals("painter@studio.example", creation.ownerEmail)
        assertEquals(4, repository.remaining)
        // An error line fails with its own text. A stream with a preview and no complete line
        // fails with the early-end message.
        reply("/v1/generate", """{"type":"preview","image":"$png"}""" + "\n" + """{"type":"error","error":"The painter is tired."}""", type = stream)
        assertEquals("The painter is tired.", failure { generate() })
        reply("/v1/generate", """{"type":"preview","image":"$png"}""", type = stream)
        assertEquals("The image stream ended early. Please try again later.", failure { generate() })
        // A plain JSON error with status 429 is shown as its text.
        reply("/v1/generate", """{"error":"Your studio allowance has been used up."}""", status = 429)
        assertEquals("Your studio allowance has been used up.", failure { generate() })
    }

    @Test
    fun proxyRepliesSetTheQuotaAndTheirErrorsAreShown() {
        reply("/v1/quota", """{"remaining":3}""")
        assertEquals(3, runBlocking { repository.refreshQuota() })
        // A reply without remaining leaves the quota at the earlier 3.
        reply("/v1/quota", """{"unlimited":false}""")
        assertEquals(3, runBlocking { repository.refreshQuota() })
        // "unlimited":true makes refreshQuota give null and sets repository.unlimited.
        reply("/v1/quota", """{"remaining":null,"unlimited":true}""")
        assertNull(runBlocking { repository.refreshQuota() })
        assertTrue(repository.unlimited)
        reply("/v1/quota", """{"error":"The studio is closed today."}""", status = 503)
        assertEquals("The studio is closed today.", failure { runBlocking { repository.refreshQuota() } })
        // With the own key switched on, refreshQuota sends no request at all, as the empty call
        // list shows.
        runBlocking { settings.setOwn(true) }
        calls.clear()
        runBlocking { repository.refreshQuota() }
        assertTrue(calls.isEmpty())
    }

    @Test
    fun ownKeyErrorsModerationAndEventStreamRules() {
        runBlocking { settings.setOwn(true) }
        settings.setKey("sk-test")
        // With the own key, moderation failures map by status to fixed messages; the service's own
        // text, "service text", is never shown.
        mapOf(401 to "Your API key was not accepted. Please check Settings.",
            429 to "Your API allowance has been reached. Please check your OpenAI account.",
            422 to "The request could not be completed. Try a different scene or photo.",
            500 to "The image service is unavailable. Please try again later.").forEach { (status, message) ->
            reply("/v1/moderations", """{"error":{"message":"service text"}}""", status)
            assertEquals(message, failure { runBlocking { repository.mood("Calm") } })
        }
        // An empty results list counts as a refusal, not a pass.
        reply("/v1/moderations", """{"results":[]}""")
        assertEquals("This request did not meet safety requirements. Please try a different scene.", failure { generate() })
        reply("/v1/moderations", """{"results":[{"flagged":false}]}""")
        // The event stream holds an event: line, a ":" comment and a data: [DONE] line, then a
        // partial and a completed image. It still yields a painting, while a lone [DONE] fails
        // below. So only an image_generation.completed event finishes it.
        val events = "event: image_generation.partial_image\n: keep-alive\ndata: [DONE]\n\n" +
            """data: {"type":"image_generation.partial_image","b64_json":"$png"}""" + "\n\n" +
            """data: {"type":"image_generation.completed","b64_json":"$png"}""" + "\n\n"
        reply("/v1/images/generations", events, type = "text/event-stream")
        assertEquals("personal-key", generate().ownerEmail)
        reply("/v1/images/generations", "data: [DONE]\n\n", type = "text/event-stream")
        assertEquals("The image stream ended early. Please try again later.", failure { generate() })
    }
}
