/*
 * Checks app ids after trimming: 1 to 64 lowercase letters, digits or hyphens, never starting or
 * ending with a hyphen.
 */
package cloud.zalvimex.adapter.core

object AppId {
    private val pattern = Regex("^[a-z0-9](?:[a-z0-9-]{0,62}[a-z0-9])?$")

    @Throws(AdapterException::class)
    fun require(raw: String): String {
        val appId = raw.trim()
        if (!pattern.matches(appId)) {
            throw AdapterException(
                "bad_app_id",
                "App id must be lowercase letters, numbers, and hyphens.",
            )
        }
        return appId
    }
}
