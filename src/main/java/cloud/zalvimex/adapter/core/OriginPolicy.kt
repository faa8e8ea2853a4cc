/*
 * Decides whether a URL may be opened by reducing it to a normalized origin and matching that
 * against a set of allowed origin strings. Every entry point first runs parse, which rejects blank
 * text, spaces and control characters before java.net.URI reads it. originOf then lowercases the
 * scheme and host and fills in default ports, and Origin.key turns the result into a string.
 * decide turns every failure into a Block with a readable reason instead of throwing, and
 * decideSubresource lets a few inline schemes through before falling back to decide.
 */
package cloud.zalvimex.adapter.core

import java.net.URI

object OriginPolicy {
    sealed class Decision {
        data object Allow : Decision()
        data class Block(val reason: String) : Decision()
    }

    data class Origin(val scheme: String, val host: String, val port: Int) {
        fun key(): String {
            val isDefault =
                (scheme == "https" && port == 443) ||
                (scheme == "http" && port == 80)
            return if (isDefault) "$scheme://$host" else "$scheme://$host:$port"
        }
    }

    fun originOf(url: String): Origin {
        val uri = parse(url)
        if (!uri.isAbsolute) {
            throw AdapterException("bad_url", "URL must be absolute.")
        }
        val scheme = uri.scheme?.lowercase() ?: throw AdapterException("bad_url", "URL is missing a scheme.")
        val host = uri.host?.lowercase() ?: throw AdapterException("bad_url", "URL is missing a host.")
        if (host.isBlank()) {
            throw AdapterException("bad_url", "URL is missing a host.")
        }
        val port = when {
            // URI reports -1 when no port was written, and only http and https have a default to
            // fall back on.
            uri.port != -1 -> uri.port
            scheme == "https" -> 443
            scheme == "http" -> 80
            else -> throw AdapterException("bad_url", "URL is missing a port.")
        }
        return Origin(scheme, host, port)
    }

    fun decide(url: String, allowedOrigins: Set<String>): Decision {
        val uri = try {
            parse(url)
        } catch (e: AdapterException) {
            return Decision.Block(e.message ?: "URL is not allowed.")
        }
        // Any user info, even a bare username, blocks the URL before the scheme is looked at.
        if (!uri.userInfo.isNullOrEmpty()) {
            return Decision.Block("Addresses with a username or password are blocked.")
        }
        if (uri.scheme?.lowercase() != "https") {
            return Decision.Block("Only https addresses are allowed.")
        }
        val key = try {
            originOf(url).key()
        } catch (e: AdapterException) {
            return Decision.Block(e.message ?: "URL is not allowed.")
        }
        if (key !in allowedOrigins) {
            return Decision.Block("That address is not an allowed Vyrm app.")
        }
        return Decision.Allow
    }

    fun decideSubresource(url: String, allowedOrigins: Set<String>): Decision {
        val uri = try {
            parse(url)
        } catch (e: AdapterException) {
            return Decision.Block(e.message ?: "URL is not allowed.")
        }
        val scheme = uri.scheme?.lowercase()
        // about:blank is matched exactly, so about:blank#x reaches decide and is blocked for not
        // being https.
        if (scheme == "blob" || scheme == "data" || url == "about:blank") {
            return Decision.Allow
        }
        return decide(url, allowedOrigins)
    }

    private fun parse(url: String): URI {
        if (url.isBlank()) {
            throw AdapterException("bad_url", "URL is empty.")
        }
        for (ch in url) {
            if (ch.isISOControl() || ch == ' ') {
                throw AdapterException("bad_url", "URL contains spaces or control characters.")
            }
        }
        return try {
            URI(url)
        } catch (e: Exception) {
            throw AdapterException("bad_url", "URL could not be read.")
        }
    }
}
