/*
 * Tells whether a hex SHA-256 string starts with a fixed prefix, ignoring case, colons and spaces.
 */
package cloud.zalvimex.adapter.core

object SignerCheck {
    const val CERT_SHA256_PREFIX = "06f550aa6c8b53d1"

    fun matchesKnownPrefix(sha256Hex: String): Boolean {
        val cleaned = sha256Hex.lowercase().replace(":", "").replace(" ", "")
        return cleaned.startsWith(CERT_SHA256_PREFIX)
    }
}
