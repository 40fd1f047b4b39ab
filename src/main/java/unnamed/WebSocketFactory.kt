/*
 * Opens an OkHttp WebSocket whose handshake request is signed by SignatureInterceptor.
 */
package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * By default the accounts.url system property is reused with its first "http" changed to "ws" and
 * /rtchannel/ appended, so an https base becomes wss. Without the property, a fixed address is
 * used.
 */
fun openWebSocket(httpClient: OkHttpClient,
                  signer: RequestSigner,
                  listener: WebSocketListener,
                  url: String = System.getProperty("accounts.url")?.replaceFirst("http", "ws")?.plus("/rtchannel/")
                          ?: "wss://accounts-ws.example/rtchannel/"): WebSocket {
    // The ping every 15 seconds keeps the socket active.
    val client = httpClient.newBuilder()
            .addInterceptor(SignatureInterceptor(signer))
            .pingInterval(15, TimeUnit.SECONDS)
            .build()

    val request = Request
            .Builder()
            .url(url)
            .build()

    return client.newWebSocket(request, listener)
}
