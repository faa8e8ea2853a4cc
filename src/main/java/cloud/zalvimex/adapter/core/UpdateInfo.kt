package cloud.zalvimex.adapter.core

// The published update manifest ("version.json").
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val size: Long,
)
