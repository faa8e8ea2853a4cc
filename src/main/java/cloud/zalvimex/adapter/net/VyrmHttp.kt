/*
 * Fetches https resources with GET, either returning small bodies in memory or streaming a larger
 * one into a file, with a byte ceiling on both paths. getText and getBytes stop once a body passes
 * a fixed limit, while download requires the received length to equal a caller-given size exactly.
 * Both paths go through open, which refuses non-https addresses and disables redirects. Both turn
 * any status except 200 into an AdapterException coded with that status, and disconnect when they
 * return or throw.
 */
package cloud.zalvimex.adapter.net

import cloud.zalvimex.adapter.core.AdapterException

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Small https-only HTTP GET helper used for update checks and the update download.
 */
object VyrmHttp {
    const val APPS_URL = "https://adapter.example/apps.json"
    const val VERSION_URL = "https://adapter.example/download/version.json"
    const val APK_URL = "https://adapter.example/download/adapter.apk"

    /**
     * 200 MiB, i.e. 209,715,200 bytes; the upper bound download accepts for expectedSize.
     */
    const val MAX_APK = 200L * 1024 * 1024
    /**
     * Ceiling for getText bodies, counted in raw bytes before UTF-8 decoding.
     */
    private const val MAX_TEXT = 1_000_000

    fun getText(url: String): String = String(getBytes(url, MAX_TEXT), Charsets.UTF_8)

    fun getBytes(url: String, maxBytes: Int): ByteArray {
        val conn = open(url)
        try {
            val code = conn.responseCode
            // Redirects are not followed, so a 3xx also lands here; a 301 becomes code "http_301".
            if (code != HttpURLConnection.HTTP_OK) {
                throw AdapterException("http_$code", "HTTP $code")
            }
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // Checked before writing: with maxBytes 10, a read of 8 passes, and a second
                    // read of 8 makes 16 and throws; a body of exactly maxBytes is accepted.
                    if (out.size() + n > maxBytes) {
                        throw AdapterException("too_large", "Response from $url is larger than $maxBytes bytes.")
                    }
                    out.write(buf, 0, n)
                }
                return out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Stream the update to [dest]. [expectedSize] bounds the whole transfer:
     * the download stops as soon as more bytes arrive than expected, and the
     * file is removed if the final size differs.
     */
    fun download(url: String, dest: File, expectedSize: Long) {
        // Rejected before any file or network work; the accepted range is 1 to MAX_APK inclusive.
        if (expectedSize < 1 || expectedSize > MAX_APK) {
            throw AdapterException("bad_update", "version.json size is not a size this adapter can install.")
        }
        val parent = dest.parentFile
            ?: throw AdapterException("update_io", "Could not prepare the update file.")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw AdapterException("update_io", "Could not create the update folder.")
        }
        // Starting from an empty file means a leftover partial download is never mistaken for part
        // of this one.
        if (dest.exists() && !dest.delete()) {
            throw AdapterException("update_io", "Could not clear the partial update file.")
        }
        val conn = open(url)
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw AdapterException("http_$code", "HTTP $code")
            }
            var total = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(16384)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Counted before writing, so bytes past expectedSize are never written to
                        // dest.
                        total += n
                        if (total > expectedSize) {
                            throw AdapterException(
                                "bad_update_bytes",
                                "Downloaded update is larger than version.json size $expectedSize. " +
                                    "It was not installed."
                            )
                        }
                        out.write(buf, 0, n)
                    }
                }
            }
            // Anything except exactly the published size is not the published APK.
            if (total != expectedSize) {
                dest.delete()
                throw AdapterException(
                    "bad_update_bytes",
                    "Downloaded update is $total bytes, but version.json says $expectedSize. " +
                        "It was not installed."
                )
            }
        } catch (e: Exception) {
            // Any failure, including the size errors thrown above, leaves no file at dest before
            // the exception continues upward.
            dest.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection {
        if (!url.startsWith("https://")) {
            throw AdapterException("bad_url", "Only https URLs can be downloaded.")
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // With redirects off, a server cannot move the request to a non-https address after
            // the scheme check.
            instanceFollowRedirects = false
            connectTimeout = 15000
            // Times are in milliseconds; readTimeout limits each wait for data, not the whole
            // transfer.
            readTimeout = 60000
            requestMethod = "GET"
            setRequestProperty("Accept", "*/*")
            setRequestProperty("User-Agent", "VyrmAdapter")
        }
    }
}
