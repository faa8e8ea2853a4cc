/*
 * Checks the JSON payload of a WebView bridge call, routes it by method name to the matching
 * BridgeHost member, and turns the outcome into an Ok or Err response passed to onDone.
 * Capabilities, app, store and db calls answer synchronously. Update, battery, camera and
 * notification calls hand onDone to the host, which replies itself. Store and db calls first
 * resolve the app id through appId(), so outside an app they fail with no_app. Any exception
 * raised before dispatch returns becomes an Err carrying the AdapterException code, or
 * bridge_failed for other exceptions.
 */
package cloud.zalvimex.adapter.bridge

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.QueryResult
import cloud.zalvimex.adapter.core.SqlGuard
import cloud.zalvimex.adapter.core.SqlParams

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException

/**
 * Maps a raw bridge call from a WebView to its handler on [BridgeHost] and
 * turns the outcome into a [BridgeResponse].
 */
class BridgeDispatcher(private val host: BridgeHost) {

    /**
     * Routes [method] with its [payload]. The result, or an error with a code
     * and message, is passed to [onDone]; failures thrown while handling the
     * call are turned into [BridgeResponse.Err].
     */
    fun dispatch(
        method: String,
        payload: JsonObject,
        onDone: (BridgeResponse) -> Unit,
    ) {
        // Only exceptions raised before dispatch returns are caught here, including those from the
        // validation helpers and from synchronous host calls.
        try {
            when (method) {
                "capabilities" -> onDone(BridgeResponse.Ok(capabilities()))

                "app.current" -> onDone(BridgeResponse.Ok(currentApp()))

                "app.close" -> {
                    // The reply is delivered before the host's closeApp runs.
                    onDone(BridgeResponse.Ok(JsonPrimitive(true)))
                    host.closeApp()
                }

                "update.check" -> host.checkUpdate(onDone)

                "update.install" -> host.installUpdate(onDone)

                "battery.requestExemption" -> host.requestBatteryExemption(onDone)

                "camera.barcode" -> host.scanBarcode(onDone)

                "camera.photo" -> host.takePhoto(onDone)

                "notifications.permission" -> host.requestNotificationPermission(onDone)

                "notifications.show" -> host.showNotification(
                    requireLimitedText(payload, "title", "Notification title", maxLength = 120),
                    requireLimitedText(payload, "body", "Notification text", maxLength = 400),
                    optionalTag(payload),
                    onDone,
                )

                "store.get" -> onDone(BridgeResponse.Ok(storedToElement(host.storeGet(appId(), requireKey(payload)))))

                "store.set" -> {
                    // has() is also true for an explicit JSON null, so {"value": null} passes and
                    // is stored as the text null.
                    if (!payload.has("value")) {
                        throw AdapterException("bad_store", "store.set is missing value.")
                    }
                    // The value is kept as its JSON text, e.g. {"a":1} is stored as the string
                    // {"a":1}; storedToElement parses it back on store.get.
                    host.storeSet(appId(), requireKey(payload), payload.get("value").toString())
                    onDone(BridgeResponse.Ok(JsonPrimitive(true)))
                }

                "store.remove" -> {
                    host.storeRemove(appId(), requireKey(payload))
                    onDone(BridgeResponse.Ok(JsonPrimitive(true)))
                }

                "store.keys" -> onDone(BridgeResponse.Ok(stringArray(host.storeKeys(appId()))))

                "store.clear" -> {
                    host.storeClear(appId())
                    onDone(BridgeResponse.Ok(JsonPrimitive(true)))
                }

                "db.execute" -> {
                    // Checks run in order: the SQL text, then parameter parsing, then SqlGuard; if
                    // any of them throws, the host's dbExecute is never reached.
                    val sql = requireSql(payload)
                    val params = SqlParams.parse(payload)
                    SqlGuard.checkExecute(sql)
                    onDone(
                        BridgeResponse.Ok(
                            JsonObject().also { it.addProperty("rowsAffected", host.dbExecute(appId(), sql, params)) },
                        ),
                    )
                }

                "db.query" -> {
                    val sql = requireSql(payload)
                    val params = SqlParams.parse(payload)
                    // Queries go through checkQuery rather than checkExecute before reaching
                    // dbQuery.
                    SqlGuard.checkQuery(sql)
                    onDone(BridgeResponse.Ok(queryJson(host.dbQuery(appId(), sql, params))))
                }

                else -> onDone(BridgeResponse.Err("unknown_method", "Unknown bridge method \"$method\"."))
            }
        } catch (error: AdapterException) {
            // The exception's own code is passed to the page, with a generic message if it has
            // none.
            onDone(BridgeResponse.Err(error.code, error.message ?: "Bridge call failed."))
        } catch (error: Exception) {
            // Any other exception is reported under the single code bridge_failed.
            onDone(BridgeResponse.Err("bridge_failed", error.message ?: "Bridge call failed."))
        }
    }

    /** Bridge version, build version, app id and the supported and denied features. */
    private fun capabilities(): JsonObject = JsonObject().apply {
        addProperty("bridgeVersion", 1)
        addProperty("versionName", host.versionName)
        addProperty("versionCode", host.versionCode)
        // Outside an app, appId is written as an explicit JSON null, so the key is present in both
        // cases.
        if (host.appId == null) add("appId", JsonNull.INSTANCE) else addProperty("appId", host.appId)
        add("features", stringArray(FEATURES))
        add("denied", stringArray(DENIED))
        addProperty("storageIsolation", "per-app-id")
    }

    /**
     * appId() runs first, so this throws no_app outside an app; a missing name or url becomes an
     * empty string instead.
     */
    private fun currentApp(): JsonObject {
        val id = appId()
        return JsonObject().also { current ->
            current.addProperty("id", id)
            current.addProperty("name", host.appName ?: "")
            current.addProperty("url", host.appUrl ?: "")
        }
    }

    /**
     * Every store and db branch calls this helper, so all of them fail with no_app when host.appId
     * is null.
     */
    private fun appId(): String =
        host.appId ?: throw AdapterException(
            "no_app",
            "This screen is not inside a Vyrm app, so it has no private store.",
        )

    /**
     * Length is counted in UTF-16 chars: a 257-char key fails with bad_store, and an empty key is
     * already rejected by requireText.
     */
    private fun requireKey(payload: JsonObject): String {
        val key = requireText(payload, "key", "Storage key")
        if (key.length > 256) throw AdapterException("bad_store", "Storage key is longer than 256 characters.")
        return key
    }

    private fun requireSql(payload: JsonObject): String = requireText(payload, "sql", "SQL")

    /**
     * A missing or null field gives "is missing", a number, boolean, array or object gives "must
     * be text", and "" gives "is empty", all under bad_request. Whitespace-only text passes.
     * Example: {"key":5} fails with "Storage key must be text."
     */
    private fun requireText(payload: JsonObject, name: String, label: String): String {
        if (!payload.has(name) || payload.get(name).isJsonNull) {
            throw AdapterException("bad_request", "$label is missing.")
        }
        val value = payload.get(name)
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw AdapterException("bad_request", "$label must be text.")
        }
        return value.asString.also { if (it.isEmpty()) throw AdapterException("bad_request", "$label is empty.") }
    }

    private fun requireLimitedText(payload: JsonObject, name: String, label: String, maxLength: Int): String {
        // Checks run after trimming, so "   " passes requireText but fails here with
        // bad_notification. Length is also measured after trimming, so a title with 121 chars left
        // is rejected.
        val value = requireText(payload, name, label).trim()
        if (value.isEmpty()) throw AdapterException("bad_notification", "$label is empty.")
        if (value.length > maxLength) throw AdapterException("bad_notification", "$label is longer than $maxLength characters.")
        return value
    }

    private fun optionalTag(payload: JsonObject): String? {
        // A tag that is absent or null means no tag. A present tag must be text that is non-empty
        // after trimming, at most 64 chars and free of ISO control characters such as a newline or
        // tab.
        if (!payload.has("tag") || payload.get("tag").isJsonNull) return null
        val value = payload.get("tag")
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw AdapterException("bad_notification", "Notification tag must be text.")
        }
        val tag = value.asString.trim()
        if (tag.isEmpty()) throw AdapterException("bad_notification", "Notification tag is empty.")
        if (tag.length > 64 || tag.any(Char::isISOControl)) {
            throw AdapterException("bad_notification", "Notification tag is not allowed.")
        }
        return tag
    }

    /** Parses stored JSON text back into a [JsonElement]; null → JSON `null`. */
    private fun storedToElement(storedJson: String?): JsonElement =
        if (storedJson == null) {
            // A missing key and a stored JSON null both reach the page as null.
            JsonNull.INSTANCE
        } else {
            try {
                JsonParser.parseString(storedJson)
            } catch (error: JsonSyntaxException) {
                // A stored string that Gson cannot parse is reported as store_corrupt, not as a
                // generic bridge failure.
                throw AdapterException("store_corrupt", "A saved value is not valid JSON.")
            }
        }

    private fun stringArray(values: List<String>): JsonArray =
        JsonArray().also { array -> values.forEach { array.add(it) } }

    /**
     * Columns are copied in order, and each row becomes an array of cells. null, String, Boolean
     * and Number map to JSON. Any other type, for example a byte array, throws bad_sql, which
     * dispatch turns into an Err for the whole query.
     */
    private fun queryJson(result: QueryResult): JsonObject {
        val columns = JsonArray().also { array -> result.columns.forEach { array.add(it) } }
        val rows = JsonArray().also { array ->
            result.rows.forEach { row ->
                array.add(
                    JsonArray().also { cells ->
                        row.forEach { cell ->
                            when (cell) {
                                null -> cells.add(JsonNull.INSTANCE)
                                is String -> cells.add(cell)
                                is Boolean -> cells.add(cell)
                                is Number -> cells.add(cell)
                                else -> throw AdapterException(
                                    "bad_sql",
                                    "SQL value type ${cell::class.java.simpleName} cannot cross the bridge.",
                                )
                            }
                        }
                    },
                )
            }
        }
        return JsonObject().also {
            it.add("columns", columns)
            it.add("rows", rows)
        }
    }

    companion object {
        /**
         * Only capabilities() reads FEATURES and DENIED; dispatch's routing does not consult
         * either list.
         */
        val FEATURES = listOf(
            "store",
            "db",
            "notifications",
            "camera.photo",
            "camera.barcode",
            "selfUpdate",
            "batteryExemption",
        )
        val DENIED = listOf("mic", "contacts", "sms", "calls")
    }
}
