package cloud.zalvimex.adapter.store

import java.io.File

/**
 * Fixed storage locations under the app's files directory.
 */
class AppPaths(filesDir: File) {
    /**
     * These are paths only; nothing here creates the folders.
     */
    val kvRoot: File = File(filesDir, "vyrm-apps/kv")
    val dbRoot: File = File(filesDir, "vyrm-apps/db")
    val catalogFile: File = File(filesDir, "catalog/apps.json")
    val updateDir: File = File(filesDir, "updates")
}
