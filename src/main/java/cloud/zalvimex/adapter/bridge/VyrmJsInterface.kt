/*
 * Receives calls from page JavaScript, parses the payload text into a JsonObject and passes it to
 * BridgeDispatcher. Each reply is sent to window.VyrmAdapter.__resolve together with the caller's
 * id, so the page can match replies to calls. A payload that fails to parse is answered with an
 * Err without reaching the dispatcher.
 */
package cloud.zalvimex.adapter.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.JsonCodec

import com.google.gson.JsonObject

/**
 * Object handed to the WebView through `addJavascriptInterface`.
 *
 * [postMessage] is not called on the main thread, so results are sent back to
 * the page through `WebView.post { evaluateJavascript(...) }`.
 */
class VyrmJsInterface(
    private val webView: WebView,
    private val dispatcher: BridgeDispatcher,
) {
    /**
     * Only methods with this annotation are visible to page script on current Android versions.
     */
    @JavascriptInterface
    fun postMessage(id: String, method: String, payload: String) {
        val payloadObject = try {
            JsonCodec.parseObject(payload)
        } catch (error: AdapterException) {
            deliver(id, BridgeResponse.Err(error.code, error.message ?: "Bridge payload is not valid JSON."))
            return
        }
        dispatcher.dispatch(method, payloadObject) { response ->
            deliver(id, response)
        }
    }

    private fun deliver(id: String, response: BridgeResponse) {
        val ok = response is BridgeResponse.Ok
        // An Ok sends its value's JSON. An Err sends {"code":…,"message":…}, so __resolve tells
        // the two apart by its boolean argument.
        val valueJson = when (response) {
            is BridgeResponse.Ok -> response.value.toString()
            is BridgeResponse.Err -> JsonObject().also {
                it.addProperty("code", response.code)
                it.addProperty("message", response.message)
            }.toString()
        }
        // The id and the JSON text both pass through quoteJs, so the page receives valueJson as a
        // string literal. The window.VyrmAdapter&& guard makes the script a no-op on pages without
        // the adapter.
        val script =
            "window.VyrmAdapter&&window.VyrmAdapter.__resolve(" +
                "${JsonCodec.quoteJs(id)},${if (ok) "true" else "false"},${JsonCodec.quoteJs(valueJson)})"
        // Posting moves evaluateJavascript onto the WebView's UI thread, which it requires.
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
