/*
 * Checks a downloaded update file against an UpdateInfo by comparing first its length and then its
 * SHA-256 digest. A mismatch throws an AdapterException with code "bad_update_bytes" or
 * "bad_update_hash", and the call returns normally when both agree. The digest helpers return
 * lowercase hex, two characters per byte.
 */
package cloud.zalvimex.adapter.core

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// Integrity checks over a downloaded update file.
object UpdateVerifier {
    // Checks the downloaded file's size and sha256 against the manifest.
    @Throws(AdapterException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verifyFile(file: File, expected: UpdateInfo) {
        if (!file.isFile) {
            throw AdapterException("bad_update_bytes", "Downloaded update file is missing. It was not installed.")
        }
        val length = file.length()
        if (length != expected.size) {
            throw AdapterException(
                "bad_update_bytes",
                "Downloaded update is $length bytes, but version.json says ${expected.size}. It was not installed.",
            )
        }
        // The size test runs first, so a truncated or oversized download fails without reading the
        // whole file.
        val actual = sha256(file)
        if (!actual.equals(expected.sha256, ignoreCase = true)) {
            throw AdapterException(
                "bad_update_hash",
                "Downloaded update did not match the published sha256. It was not installed.",
            )
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is hashed in 64 KiB chunks, so memory use stays fixed whatever the file size;
        // use closes the stream even if a read throws.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
