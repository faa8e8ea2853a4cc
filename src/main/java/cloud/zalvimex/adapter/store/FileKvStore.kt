/*
 * Every public call takes the shared lock, and key-based calls validate the key, then read the
 * index to map it to the hash-named file holding its value. Writes put the value file in place
 * before the index is rewritten, and removals delete the value file before dropping its index
 * entry. StorageLayout.appDir gives every file path, so each app's values and index sit in that
 * app's own folder under root.
 */
package cloud.zalvimex.adapter.store

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.AppId

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

import java.io.File
import java.security.MessageDigest

/**
 * Tiny per-app offline key-value store kept in files. All operations run
 * under one lock, keys are capped and control-character free, values are
 * capped at 1 MB, and replacement happens only after a full temporary write
 * succeeds. Values are stored under the SHA-256 of their key, listed in a
 * per-app index.json.
 */
class FileKvStore(private val root: File) {
    private val lock = Any()
    /**
     * Matches the 64 lowercase hex digits sha256 produces. Index values must match it, so an index
     * entry can only name a plain file in the app folder, never a path like index.json or one with
     * separators.
     */
    private val hashPattern = Regex("^[0-9a-f]{64}$")

    fun get(appId: String, key: String): String? = synchronized(lock) {
        val k = requireKey(key)
        // A key absent from the index yields null, but an indexed key whose file is gone throws
        // store_missing.
        val hash = readIndex(appId)[k] ?: return null
        val file = valueFile(appId, hash)
        if (!file.isFile) {
            throw AdapterException("store_missing", "Saved value for \"$k\" is missing on disk.")
        }
        file.readText(Charsets.UTF_8)
    }

    fun set(appId: String, key: String, value: String): Unit = synchronized(lock) {
        val k = requireKey(key)
        if (value.length > 1_000_000) {
            throw AdapterException("store_too_large", "That saved value is larger than 1 MB.")
        }
        val dir = StorageLayout.appDir(root, appId)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw AdapterException("store_io", "Could not create storage for ${AppId.require(appId)}.")
        }
        // Hashing gives each key a fixed-length file name free of separators or control
        // characters. The same key always maps to the same file, so a second set overwrites the
        // first.
        val hash = sha256(k)
        val file = File(dir, hash)
        val tmp = File(dir, "$hash.tmp")
        tmp.writeText(value, Charsets.UTF_8)
        // The old file is deleted first because File.renameTo may fail when the target exists.
        if (file.exists() && !file.delete()) {
            tmp.delete()
            throw AdapterException("store_io", "Could not replace \"$k\".")
        }
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw AdapterException("store_io", "Could not save \"$k\".")
        }
        // The index is updated only after the value file is in place.
        val index = readIndex(appId).toMutableMap()
        index[k] = hash
        writeIndex(appId, index)
    }

    fun remove(appId: String, key: String): Unit = synchronized(lock) {
        val k = requireKey(key)
        val index = readIndex(appId).toMutableMap()
        val hash = index[k] ?: throw AdapterException("store_missing", "No saved value for \"$k\".")
        val file = valueFile(appId, hash)
        if (!file.isFile) {
            throw AdapterException("store_missing", "Saved value for \"$k\" is missing on disk.")
        }
        if (!file.delete()) throw AdapterException("store_io", "Could not delete \"$k\".")
        index.remove(k)
        writeIndex(appId, index)
    }

    fun keys(appId: String): List<String> = synchronized(lock) {
        readIndex(appId).keys.sorted()
    }

    fun clear(appId: String): Unit = synchronized(lock) {
        val index = readIndex(appId)
        // Every file is checked before any is deleted, so a missing one aborts clear with nothing
        // removed.
        for ((key, hash) in index) {
            val file = valueFile(appId, hash)
            if (!file.isFile) {
                throw AdapterException("store_missing", "Saved value for \"$key\" is missing on disk.")
            }
        }
        for ((key, hash) in index) {
            val file = valueFile(appId, hash)
            if (!file.delete()) {
                throw AdapterException("store_io", "Could not delete \"$key\".")
            }
        }
        val indexFile = indexFile(appId)
        if (indexFile.exists() && !indexFile.delete()) {
            throw AdapterException("store_io", "Could not clear storage.")
        }
    }

    private fun requireKey(key: String): String {
        if (key.isEmpty()) throw AdapterException("bad_store", "Storage key is empty.")
        if (key.length > 256) throw AdapterException("bad_store", "Storage key is longer than 256 characters.")
        // A key with a newline or tab, for example, is rejected.
        if (key.any { it.isISOControl() }) {
            throw AdapterException("bad_store", "Storage key contains control characters.")
        }
        return key
    }

    private fun valueFile(appId: String, hash: String): File {
        if (!hashPattern.matches(hash)) {
            throw AdapterException("store_corrupt", "The offline store index is damaged.")
        }
        return File(StorageLayout.appDir(root, appId), hash)
    }

    private fun indexFile(appId: String): File =
        File(StorageLayout.appDir(root, appId), "index.json")

    private fun readIndex(appId: String): Map<String, String> {
        val file = indexFile(appId)
        // An app that has never stored anything has no index and reads as empty.
        if (!file.exists()) return emptyMap()
        if (!file.isFile) {
            throw AdapterException("store_corrupt", "The offline store index is damaged.")
        }
        val parsed: JsonElement? = try {
            JsonParser.parseString(file.readText(Charsets.UTF_8))
        } catch (e: JsonSyntaxException) {
            throw AdapterException("store_corrupt", "The offline store index is damaged.")
        }
        // Anything other than a JSON object mapping keys to hash strings is treated as damage
        // instead of being skipped.
        if (parsed == null || !parsed.isJsonObject) {
            throw AdapterException("store_corrupt", "The offline store index is damaged.")
        }
        return parsed.asJsonObject.entrySet().associate { (key, value) ->
            if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
                throw AdapterException("store_corrupt", "The offline store index is damaged.")
            }
            val hash = value.asString
            if (!hashPattern.matches(hash)) {
                throw AdapterException("store_corrupt", "The offline store index is damaged.")
            }
            key to hash
        }
    }

    private fun writeIndex(appId: String, index: Map<String, String>) {
        val file = indexFile(appId)
        val indexObject = JsonObject()
        // Sorting makes the written JSON the same for the same contents regardless of insertion
        // order.
        for ((key, hash) in index.toSortedMap()) {
            indexObject.addProperty(key, hash)
        }
        // Written to a temporary file first so a failed write leaves the previous index untouched.
        val tmp = File(file.parentFile, "index.json.tmp")
        tmp.writeText(indexObject.toString(), Charsets.UTF_8)
        if (file.exists() && !file.delete()) {
            tmp.delete()
            throw AdapterException("store_io", "Could not update the offline store index.")
        }
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw AdapterException("store_io", "Could not update the offline store index.")
        }
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each digest byte becomes two lowercase hex digits padded with zero (byte 10 gives "0a"),
        // giving 64 characters for 32 bytes.
        return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString(separator = "") {
            "%02x".format(it)
        }
    }
}
