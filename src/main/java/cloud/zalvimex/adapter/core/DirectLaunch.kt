package cloud.zalvimex.adapter.core

/** Reads an app id from vyrm://app/<id> links or from an extra app id. */
object DirectLaunch {
    @Throws(AdapterException::class)
    fun appIdFrom(scheme: String?, host: String?, path: String?, extraAppId: String?): String? {
        val fromVyrmScheme = if (scheme == "vyrm" && host == "app") {
            path?.trim('/').orEmpty().ifEmpty {
                throw AdapterException("bad_app_id", "The launch link is missing an app id.")
            }
        } else null

        return AppId.require(fromVyrmScheme ?: extraAppId?.trim()?.takeIf(String::isNotEmpty) ?: return null)
    }
}
