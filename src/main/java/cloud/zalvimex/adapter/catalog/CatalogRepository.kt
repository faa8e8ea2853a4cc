/*
 * Loads the app catalog by downloading it and falls back to a saved copy on this device when the
 * download fails. Downloaded text is parsed before it is written to the cache file, so a response
 * that fails validation throws and leaves the saved list unchanged. Saving writes a sibling ".tmp"
 * file first and then renames it over the old cache. Loaded tells the caller whether the saved
 * copy was used, and cacheReason carries the message to show in that case.
 */
package cloud.zalvimex.adapter.catalog

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.AppCatalog
import cloud.zalvimex.adapter.core.ManifestParser
import cloud.zalvimex.adapter.net.VyrmHttp
import java.io.File

class CatalogRepository(
    private val cacheFile: File,
    private val fetcher: (String) -> String = VyrmHttp::getText,
    private val catalogUrl: String = "https://catalog.example/apps.json",
) {
    data class Loaded(
        val catalog: AppCatalog,
        val fromCache: Boolean,
        val cacheReason: String?,
    )

    /**
     * Every fetch failure leads to the cache. A parse or save failure of freshly downloaded text
     * propagates instead.
     */
    fun load(): Loaded {
        val fetched = try {
            fetcher(catalogUrl)
        } catch (error: AdapterException) {
            // An AdapterException from the fetcher is passed on unchanged, so its message is the
            // one quoted in cacheReason.
            return loadCache(error)
        } catch (error: Exception) {
            // Other exceptions are wrapped with code catalog_network. A default message is used
            // when the exception has none.
            return loadCache(AdapterException("catalog_network", error.message ?: "Could not download apps.json."))
        }

        val catalog = ManifestParser.parse(fetched)
        /**
         * If saving fails, load throws and the parsed catalog is not returned.
         */
        write(fetched)
        return Loaded(catalog, fromCache = false, cacheReason = null)
    }

    private fun loadCache(cause: AdapterException): Loaded {
        // With no saved file, the error message still includes why the download failed.
        if (!cacheFile.isFile) {
            throw AdapterException(
                "catalog_unavailable",
                "Could not download apps.json (${cause.message}). No saved app list is on this phone.",
            )
        }
        val cached = cacheFile.readText()
        val catalog = try {
            ManifestParser.parse(cached)
        } catch (error: AdapterException) {
            throw AdapterException("catalog_corrupt", "The saved app list is damaged. ${error.message}")
        }
        return Loaded(
            catalog = catalog,
            fromCache = true,
            cacheReason = "Could not download apps.json (${cause.message}). Showing the saved app list.",
        )
    }

    private fun write(text: String) {
        // parentFile is null when cacheFile is a bare relative name with no folder.
        val parent = cacheFile.parentFile ?: throw AdapterException("catalog_io", "Could not save the app list.")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw AdapterException("catalog_io", "Could not create the app list folder.")
        }
        // The temp file sits in the same folder, so the rename stays within one directory.
        val temp = File(parent, "${cacheFile.name}.tmp")
        temp.writeText(text)
        // The old file is removed first because File.renameTo onto an existing file does not
        // behave the same on every platform.
        if (cacheFile.exists() && !cacheFile.delete()) {
            temp.delete()
            throw AdapterException("catalog_io", "Could not replace the saved app list.")
        }
        if (!temp.renameTo(cacheFile)) {
            // The temp file is removed on failure so no stale ".tmp" is left behind.
            temp.delete()
            throw AdapterException("catalog_io", "Could not save the app list.")
        }
    }
}
