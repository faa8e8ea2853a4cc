/*
 * One catalog entry. ManifestParser derives origin from url.
 */
package cloud.zalvimex.adapter.core

data class CatalogApp(
    val id: String,
    val name: String,
    val url: String,
    val icon: String,
    val origin: String,
)
