/*
 * Wraps Gson for bridge payloads. parseObject turns text into a JSON object or throws
 * AdapterException with code bad_json, and quoteJs produces an escaped, quoted JSON string
 * literal.
 */
package cloud.zalvimex.adapter.core

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

object JsonCodec {
    private val gson = Gson()

    @Throws(AdapterException::class)
    fun parseObject(text: String): JsonObject {
        val parsed = try {
            // Blank text parses as an empty object, so an empty payload is accepted.
            JsonParser.parseString(text.ifBlank { "{}" })
        } catch (_: JsonSyntaxException) {
            throw AdapterException("bad_json", "Bridge payload is not valid JSON.")
        }
        if (!parsed.isJsonObject) throw AdapterException("bad_json", "Bridge payload must be an object.")
        return parsed.asJsonObject
    }

    fun quoteJs(value: String): String = gson.toJson(value)
    fun elementToJson(element: JsonElement): String = element.toString()
}
