package cloud.zalvimex.adapter.bridge

import com.google.gson.JsonElement

/** Result of a bridge call, delivered through [BridgeDispatcher.dispatch]'s `onDone` callback. */
sealed class BridgeResponse {
    /** [value] is sent back to the page as JSON. */
    data class Ok(val value: JsonElement) : BridgeResponse()

    /**
     * code is a short tag such as no_app or bad_request; message is the readable explanation.
     */
    data class Err(val code: String, val message: String) : BridgeResponse()
}
