/*
 * Reads and writes the update manifest as JSON, checking every field before an UpdateInfo is
 * built. parse stops at the first failed check with an AdapterException coded "bad_update". A
 * returned UpdateInfo therefore has a versionCode from 1 to Int.MAX_VALUE, a versionName of 1 to
 * 40 allowed characters, a 64-character lowercase hex sha256 and a size of at least 1. toJson
 * writes the same four keys that parse reads, so an UpdateInfo from parse survives a round trip.
 */
package cloud.zalvimex.adapter.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

object UpdateManifest {
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    private val versionNamePattern = Regex("^[0-9A-Za-z._-]{1,40}$")

    fun parse(jsonText: String): UpdateInfo {
        val data =
            try {
                JsonParser.parseString(jsonText)
            } catch (error: JsonSyntaxException) {
                throw AdapterException("bad_update", "version.json is not valid JSON.")
            }
        // Valid JSON that is not an object, such as an array or a bare number, stops here.
        if (data == null || !data.isJsonObject) {
            throw AdapterException("bad_update", "version.json must be an object.")
        }
        val obj = data.asJsonObject

        val versionCode = wholeNumber(obj, "versionCode")
        // wholeNumber returns a Long, so a code like 3000000000 is caught here before the toInt
        // call below would wrap it.
        if (versionCode < 1 || versionCode > Int.MAX_VALUE) {
            throw AdapterException("bad_update", "versionCode is out of range.")
        }

        if (!obj.has("versionName") || obj["versionName"].isJsonNull) {
            throw AdapterException("bad_update", "version.json is missing versionName.")
        }
        val nameElement = obj["versionName"]
        if (!nameElement.isJsonPrimitive || !nameElement.asJsonPrimitive.isString) {
            throw AdapterException("bad_update", "version.json versionName must be text.")
        }
        val name = nameElement.asString
        if (!versionNamePattern.matches(name)) {
            throw AdapterException("bad_update", "versionName has characters that are not allowed.")
        }

        if (!obj.has("sha256") || obj["sha256"].isJsonNull) {
            throw AdapterException("bad_update", "version.json is missing sha256.")
        }
        val shaElement = obj["sha256"]
        if (!shaElement.isJsonPrimitive || !shaElement.asJsonPrimitive.isString) {
            throw AdapterException("bad_update", "version.json sha256 must be text.")
        }
        // Lowercasing before the pattern check lets an uppercase digest pass, and stores it in the
        // same lowercase form that UpdateVerifier's sha256 helpers produce.
        val sha256 = shaElement.asString.lowercase()
        if (!sha256Pattern.matches(sha256)) {
            throw AdapterException("bad_update", "sha256 must be 64 hex characters.")
        }

        val size = wholeNumber(obj, "size")
        if (size < 1) {
            throw AdapterException("bad_update", "size must be greater than zero.")
        }

        return UpdateInfo(versionCode.toInt(), name, sha256, size)
    }

    fun toJson(info: UpdateInfo): String =
        JsonObject().apply {
            addProperty("versionCode", info.versionCode)
            addProperty("versionName", info.versionName)
            addProperty("sha256", info.sha256)
            addProperty("size", info.size)
        }.toString()

    // Integer fields only: no fraction, no exponent, no plus sign.
    private fun wholeNumber(obj: JsonObject, key: String): Long {
        if (!obj.has(key) || obj[key].isJsonNull) {
            throw AdapterException("bad_update", "version.json is missing $key.")
        }
        val element = obj[key]
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw AdapterException("bad_update", "version.json $key must be a number.")
        }
        val literal = element.asJsonPrimitive.asString
        // The source text is checked, not the value, so "3e1" or "+5" is refused even though it
        // equals a whole number; a leading minus passes here and is left to the callers' range
        // checks.
        if (literal.any { it == '.' || it == 'e' || it == 'E' || it == '+' }) {
            throw AdapterException("bad_update", "version.json $key must be a whole number.")
        }
        return try {
            literal.toLong()
        } catch (error: NumberFormatException) {
            throw AdapterException("bad_update", "version.json $key must be a whole number.")
        }
    }

    // True only when the remote build is strictly newer than the local one.
    fun isNewer(remoteCode: Int, localCode: Int): Boolean = remoteCode > localCode
}
