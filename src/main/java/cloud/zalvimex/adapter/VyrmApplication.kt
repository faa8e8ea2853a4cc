package cloud.zalvimex.adapter

import android.app.Application

import cloud.zalvimex.adapter.catalog.CatalogRepository
import cloud.zalvimex.adapter.notify.Notifier
import cloud.zalvimex.adapter.store.AndroidAppDatabase
import cloud.zalvimex.adapter.store.AppPaths
import cloud.zalvimex.adapter.store.FileKvStore
import cloud.zalvimex.adapter.system.RefreshScheduler
import cloud.zalvimex.adapter.update.SelfUpdate
import cloud.zalvimex.adapter.web.WebViewHardening

/**
 * Process-lifetime singletons: file paths, the key-value store and the app database.
 */
class VyrmApplication : Application() {
    /**
     * Set in onCreate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AndroidAppDatabase
        private set
    lateinit var kv: FileKvStore
        private set
    lateinit var paths: AppPaths
        private set

    override fun onCreate() {
        super.onCreate()
        // Must run first: kv and database are both built from paths.
        paths = AppPaths(filesDir)
        kv = FileKvStore(paths.kvRoot)
        database = AndroidAppDatabase(paths.dbRoot)
        Notifier.ensureChannels(this)
        // A failure here must not break startup; it is only recorded.
        try {
            WebViewHardening.enableServiceWorkers()
        } catch (error: Exception) {
            StatusStore.recordError(this, error.message ?: "Could not prepare the WebView cache.")
        }
        RefreshScheduler.ensure(this)
    }

    /**
     * Builds a new repository on each call; nothing is cached here.
     */
    fun catalogRepository(): CatalogRepository = CatalogRepository(paths.catalogFile)

    fun selfUpdate(): SelfUpdate =
        // Current version code and name of this build.
        SelfUpdate(paths.updateDir, 1, "1.0.1")
}
