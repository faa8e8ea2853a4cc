package cloud.zalvimex.adapter.core

/** The validated app list. Fetching and caching are handled separately. */
data class AppCatalog(val apps: List<CatalogApp>) {
    /**
     * Checks and trims the id before the lookup, so a malformed id throws bad_app_id and never
     * unknown_app.
     */
    @Throws(AdapterException::class)
    fun require(id: String): CatalogApp {
        val appId = AppId.require(id)
        return apps.firstOrNull { it.id == appId }
            ?: throw AdapterException("unknown_app", "App \"$appId\" is not in the catalog.")
    }
}
