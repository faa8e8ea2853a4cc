package cloud.zalvimex.adapter.store

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.AppId

import java.io.File

object StorageLayout {
    /**
     * One root plus a validated app id. The resulting folder must sit
     * directly inside the root, so it cannot walk outside it.
     */
    fun appDir(root: File, appId: String): File {
        // The validated id is used as the folder name.
        val safeId = AppId.require(appId)
        if (!root.isDirectory && !root.mkdirs()) {
            throw AdapterException("store_io", "Could not create storage for $safeId.")
        }
        val dir = File(root, safeId)
        val canonicalRoot = root.canonicalFile
        val canonicalDir = dir.canonicalFile
        // Canonical paths resolve ".", ".." and symlinks. The folder must then be the root's
        // direct child, or the call throws.
        if (canonicalDir != File(canonicalRoot, safeId).canonicalFile || canonicalDir.parentFile != canonicalRoot) {
            throw AdapterException("bad_app_id", "App storage path escaped its folder.")
        }
        return dir
    }
}
