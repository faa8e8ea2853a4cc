/*
 * Turns apps.json text into an AppCatalog and reports each problem as AdapterException with code
 * bad_catalog. parse checks the root shape, then builds entries in list order through parseApp.
 * parseApp uses requireText for trimmed, bounded strings and requireHttps for links checked by
 * OriginPolicy. The first bad entry or repeated id stops parsing, so no partial catalog is
 * returned.
 */
package cloud.zalvimex.adapter.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

object ManifestParser {
    fun parse(jsonText: String): AppCatalog {
        val root = try {
            JsonParser.parseString(jsonText)
        } catch (_: JsonSyntaxException) {
            throw AdapterException("bad_catalog", "apps.json is not valid JSON.")
        }
        if (!root.isJsonObject) throw AdapterException("bad_catalog", "apps.json must be an object.")
        val rootObject = root.asJsonObject
        if (!rootObject.has("apps")) throw AdapterException("bad_catalog", "apps.json is missing the apps list.")
        val items = rootObject.get("apps")
        // An explicit "apps": null gives JsonNull rather than null, so it also fails here as "must
        // be a list".
        if (items == null || !items.isJsonArray) {
            throw AdapterException("bad_catalog", "apps.json apps must be a list.")
        }

        val seen = LinkedHashSet<String>()
        // Positions in messages are 1-based, so index 0 is reported as position 1.
        val apps = items.asJsonArray.mapIndexed { index, element ->
            if (!element.isJsonObject) {
                throw AdapterException("bad_catalog", "App at position ${index + 1} is not an object.")
            }
            parseApp(element.asJsonObject, index).also { app ->
                if (!seen.add(app.id)) {
                    throw AdapterException("bad_catalog", "Duplicate app id \"${app.id}\".")
                }
            }
        }
        return AppCatalog(apps)
    }

    @Throws(AdapterException::class)
    private fun parseApp(item: JsonObject, index: Int): CatalogApp {
        val where = "App at position ${index + 1}"
        // The bad_app_id error from AppId is replaced, so every catalog error keeps the code
        // bad_catalog.
        val id = try {
            AppId.require(item.requireText("id", where))
        } catch (_: AdapterException) {
            throw AdapterException("bad_catalog", "$where has an invalid id.")
        }
        val name = item.requireText("name", where)
        // The name limit of 80 applies after trimming and is tighter than the general limit of
        // 2,000 in requireText.
        if (name.length > 80) throw AdapterException("bad_catalog", "$where name is too long.")

        val url = item.requireHttps("url", where)
        val icon = item.requireHttps("icon", where)
        // url has already passed requireHttps, which computed this same origin key.
        val origin = OriginPolicy.originOf(url).key()

        return CatalogApp(id, name, url, icon, origin)
    }

    @Throws(AdapterException::class)
    private fun JsonObject.requireText(key: String, where: String): String {
        // A key set to JSON null is treated as missing.
        if (!has(key) || get(key).isJsonNull) throw AdapterException("bad_catalog", "$where is missing $key.")
        val primitive = get(key)
        if (!primitive.isJsonPrimitive || !primitive.asJsonPrimitive.isString) {
            throw AdapterException("bad_catalog", "$where $key must be text.")
        }
        val value = primitive.asString.trim()
        if (value.isEmpty()) throw AdapterException("bad_catalog", "$where $key is empty.")
        // This check runs after trim, so " Maps\n" passes as "Maps", while "Ma\tps" is rejected.
        if (value.any(Char::isISOControl)) {
            throw AdapterException("bad_catalog", "$where $key contains control characters.")
        }
        // Length is counted in UTF-16 chars.
        if (value.length > 2_000) throw AdapterException("bad_catalog", "$where $key is too long.")
        return value
    }

    @Throws(AdapterException::class)
    private fun JsonObject.requireHttps(key: String, where: String): String {
        val value = requireText(key, where)
        val origin = try {
            OriginPolicy.originOf(value).key()
        } catch (error: AdapterException) {
            throw AdapterException("bad_catalog", "$where $key is not allowed. ${error.message}")
        }
        // The allowed set holds only the value's own origin. Any Block reason is appended to the
        // error message.
        val decision = OriginPolicy.decide(value, setOf(origin))
        return when (decision) {
            OriginPolicy.Decision.Allow -> value
            is OriginPolicy.Decision.Block -> throw AdapterException(
                "bad_catalog",
                "$where $key is not allowed. ${decision.reason}",
            )
        }
    }
}
