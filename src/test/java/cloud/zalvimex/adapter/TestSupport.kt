/*
 * Shared helpers for the Robolectric tests: the application, a polling wait that pumps the main
 * looper, scoped changes to served files and to the network, catalog data, session opening, and
 * calls to the native bridge. Background work posts its results to the main looper, so every wait
 * goes through waitUntil, which idles that looper before each check. The bridge helpers work as a
 * pair. post hands a numbered call to the JavaScript interface, and answer looks for the matching
 * __resolve in the last script the WebView evaluated, which replyTo parses.
 */
package cloud.zalvimex.adapter

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import cloud.zalvimex.adapter.bridge.VyrmJsInterface
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * The cast throws ClassCastException if the running application is not a VyrmApplication.
 */
val app: VyrmApplication get() = RuntimeEnvironment.getApplication() as VyrmApplication

/** Runs the main looper until [condition] holds, while background threads work. */
fun waitUntil(condition: () -> Boolean) {
    // Twenty seconds bounds every wait; past that, check throws IllegalStateException with Timed
    // out waiting.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling first runs whatever the background threads have posted, so the condition sees
        // their results; the 10 ms sleep then gives those threads time between checks.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting." }
        Thread.sleep(10)
    }
}

/** The stubs/ stand-in's served folder: a test may change what it serves for the duration of [block]. */
fun <T> serving(path: String, text: String, block: () -> T): T {
    // The folder comes from the stubs.www system property; without it the helper fails at once
    // rather than writing elsewhere.
    val www = File(System.getProperty("stubs.www") ?: error("Run the tests under stubs/server.sh."))
    val file = File(www, path)
    // The file must already exist, because its old bytes are read first; they are written back in
    // finally even when block throws.
    val old = file.readBytes()
    file.writeText(text)
    try {
        return block()
    } finally {
        file.writeBytes(old)
    }
}

/** No https connection can be made during [block], as on a phone with no network: no socket opens. */
fun <T> offline(block: () -> T): T {
    val saved = HttpsURLConnection.getDefaultSSLSocketFactory()
    // Every createSocket overload throws the same IOException, so an HttpsURLConnection using the
    // default factory fails with Network is unreachable, the text the tests later find in status
    // and banner messages.
    HttpsURLConnection.setDefaultSSLSocketFactory(object : SSLSocketFactory() {
        override fun getDefaultCipherSuites() = emptyArray<String>()
        override fun getSupportedCipherSuites() = emptyArray<String>()
        override fun createSocket(): Socket = down()
        override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket = down()
        override fun createSocket(host: String?, port: Int): Socket = down()
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = down()
        override fun createSocket(host: InetAddress?, port: Int): Socket = down()
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = down()
        private fun down(): Nothing = throw IOException("Network is unreachable")
    })
    try {
        return block()
    } finally {
        // Putting the saved factory back in finally keeps offline mode from leaking into later
        // tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(saved)
    }
}

fun saveCatalog(json: String) {
    // Creates the catalog file's folder first, since a fresh data directory may not have it yet.
    app.paths.catalogFile.parentFile!!.mkdirs()
    app.paths.catalogFile.writeText(json)
}

fun catalogJson(vararg ids: String, icon: (String) -> String = { "https://catalog.example/icons/$it.png" }): String =
    ids.joinToString(",", "{\"apps\":[", "]}") {
        """{"id":"$it","name":"App $it","url":"https://catalog.example/apps/$it/","icon":"${icon(it)}"}"""
    }

/** Opens a session for [appId] as the launcher does and waits for its WebView. */
fun openSession(appId: String): AppSessionActivity {
    val intent = Intent(app, AppSessionActivity::class.java).putExtra("appId", appId)
    val session = Robolectric.buildActivity(AppSessionActivity::class.java, intent).setup().get()
    // Waits for either outcome, a WebView added to the frame or the error panel shown, so it
    // returns for apps that load and for apps that fail.
    waitUntil {
        session.findViewById<FrameLayout>(R.id.web_frame).childCount > 0 ||
            session.findViewById<View>(R.id.error_panel).visibility == View.VISIBLE
    }
    return session
}

fun webViewOf(session: AppSessionActivity): WebView =
    session.findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as WebView

data class Reply(val ok: Boolean, val value: JsonElement)

/**
 * One counter for the whole test JVM, so call ids keep growing across tests.
 */
private var nextCall = 0

/** Calls the bridge as bridge.js does, through VyrmNative, and returns the call's id. */
fun post(session: AppSessionActivity, method: String, payload: String = "{}"): String {
    // Ids come out as c1, c2 and so on.
    val id = "c${++nextCall}"
    (shadowOf(webViewOf(session)).getJavascriptInterface("VyrmNative") as VyrmJsInterface).postMessage(id, method, payload)
    return id
}

/** Waits for the answer that the bridge sends back to the page for call [id]. */
fun answer(session: AppSessionActivity, id: String): Reply {
    var reply: Reply? = null
    waitUntil {
        // Only the last evaluated script is read, so the wait ends once that script is the reply
        // for this id; a reply overwritten by a later script is not seen.
        reply = replyTo(id, shadowOf(webViewOf(session)).lastEvaluatedJavascript)
        reply != null
    }
    return reply!!
}

fun call(session: AppSessionActivity, method: String, payload: String = "{}"): Reply =
    answer(session, post(session, method, payload))

fun replyTo(id: String, script: String?): Reply? {
    // Matches a trailing __resolve(id,bool,value) call in which the id and the value are JSON
    // string literals that may hold escaped characters.
    val match = Regex("""__resolve\(("(?:[^"\\]|\\.)*"),(true|false),("(?:[^"\\]|\\.)*")\)$""").find(script ?: return null)
        ?: return null
    val (quotedId, ok, quotedValue) = match.destructured
    if (JsonParser.parseString(quotedId).asString != id) return null
    // The value is decoded twice: first as a string literal, then as the JSON text inside it; for
    // example the literal "[1]" yields the text [1], which parses to a one-element array.
    return Reply(ok == "true", JsonParser.parseString(JsonParser.parseString(quotedValue).asString))
}
