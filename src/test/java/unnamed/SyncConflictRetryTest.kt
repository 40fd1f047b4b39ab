/*
 * Drives one account sync against a local HTTP server that answers each MessagePack upload and,
 * during the first upload, changes the same email record again through the test's edit helper.
 * That second change reaches the manifest only after the first request body was read, so it can go
 * out only in a later request. The server echoes what it received with fresh server versions, and
 * the test counts requests to see that exactly one resend follows and nothing loops.
 */
package unnamed

import android.app.Application
import com.getkeepsafe.core.jvm.manifests.account.v2.io.SyncV2NetworkIO
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.MessagePack
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.concurrent.atomic.AtomicInteger

/** Account sync job: a record edited while a sync is in flight conflicts once, and the resync settles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncConflictRetryTest {
    @Test
    fun emailEditedDuringSyncIsResentOnceAndTheSyncEnds() {
        val manifest = AccountManifest(null, OkHttpClient(), 10403, "com.getkeepsafe.browser", "test", "http://unused", { "device-1" })
        manifest.addEmail("user@example.com")
        val email = manifest.getEmailRecords().single()
        edit(manifest) { email.isPrimary = false }

        val requests = AtomicInteger()
        // Bumped once per record answered, across requests: one record per request gives versions
        // 1 then 2, and the header carries the latest.
        var serverVersion = 0L
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Like the accounts server stand-in: echoes each record's client version with a new server version.
        server.createContext("/userlog/") { exchange ->
            val sent = MessagePack().read(exchange.requestBody.readBytes()).asMapValue()
            if (requests.incrementAndGet() == 1) {
                // the user changes the email record while the first sync is on the wire
                edit(manifest) { email.isPrimary = true }
            }
            val answer = sent.entries.map { (id, values) ->
                val clientVersion = values.asMapValue().entries.first { it.key.asIntegerValue().long == 0L }.value
                mapOf<Long, Any?>(0L to clientVersion.asIntegerValue().long, 1L to id.asRawValue().string, 2L to ++serverVersion)
            }
            val body = ByteArrayOutputStream().also { MessagePackCodec.writeTo(answer, it) }.toByteArray()
            exchange.responseHeaders.set("X-Manifest-Version", serverVersion.toString())
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The handler never reads the Authorization header, so a throwaway key is enough for
            // RequestSigner.
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private
            val url = "http://127.0.0.1:${server.address.port}/"
            val sync = SyncV2NetworkIO(manifest, AccountManifest.recordFactory, MessagePackCodec,
                    SyncApiClient(OkHttpClient(), RequestSigner({ "app-1" }, { key }, { "token" }), url))
            sync.onChangeSet(ChangeSet(), true)

            val end = System.currentTimeMillis() + 2_000
            // Waits the full two seconds unless ten requests arrive first, so a late extra request
            // still shows in the count.
            while (System.currentTimeMillis() < end && requests.get() < 10) Thread.sleep(20)
            // one request answered with the conflict, one resend that settles it, and no more
            assertEquals(2, requests.get())
        } finally {
            server.stop(0)
        }
    }

    /**
     * endUpdate runs in finally so an update is closed even if the change throws.
     */
    private fun edit(manifest: AccountManifest, change: () -> Unit) {
        manifest.beginUpdate(true, 0)
        try { change() } finally { manifest.endUpdate() }
    }
}
