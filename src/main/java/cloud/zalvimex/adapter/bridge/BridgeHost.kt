package cloud.zalvimex.adapter.bridge

import cloud.zalvimex.adapter.core.QueryResult
import cloud.zalvimex.adapter.core.SqlParam

/**
 * The surface [BridgeDispatcher] needs from whatever hosts a WebView.
 *
 * Methods taking `onDone` deliver their result through that callback.
 */
interface BridgeHost {
    /**
     * Null when the screen is not inside an app; the dispatcher then rejects store and db calls
     * with no_app.
     */
    val appId: String?
    val appName: String?
    val appUrl: String?
    val versionName: String
    val versionCode: Int

    fun closeApp()

    /**
     * Returns the stored JSON text, or null when the key is absent. The dispatcher turns null into
     * JSON null.
     */
    fun storeGet(appId: String, key: String): String?

    fun storeSet(appId: String, key: String, valueJson: String)

    fun storeRemove(appId: String, key: String)

    fun storeKeys(appId: String): List<String>

    fun storeClear(appId: String)

    /**
     * Returns the number of rows affected, sent back as rowsAffected.
     */
    fun dbExecute(appId: String, sql: String, params: List<SqlParam>): Int

    fun dbQuery(appId: String, sql: String, params: List<SqlParam>): QueryResult

    /** Handles `update.check`. */
    fun checkUpdate(onDone: (BridgeResponse) -> Unit)

    /** Handles `update.install`. */
    fun installUpdate(onDone: (BridgeResponse) -> Unit)

    /**
     * Handles `battery.requestExemption`.
     */
    fun requestBatteryExemption(onDone: (BridgeResponse) -> Unit)

    /** Handles `notifications.permission`. */
    fun requestNotificationPermission(onDone: (BridgeResponse) -> Unit)

    /** Handles `notifications.show`. */
    fun showNotification(title: String, body: String, tag: String?, onDone: (BridgeResponse) -> Unit)

    /** Handles `camera.barcode`. */
    fun scanBarcode(onDone: (BridgeResponse) -> Unit)

    /** Handles `camera.photo`. */
    fun takePhoto(onDone: (BridgeResponse) -> Unit)
}
