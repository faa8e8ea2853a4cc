package cloud.zalvimex.adapter.update

import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.UpdateInfo
import cloud.zalvimex.adapter.core.UpdateManifest
import cloud.zalvimex.adapter.core.UpdateVerifier
import cloud.zalvimex.adapter.net.VyrmHttp
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Adapter self-update: fetch version.json, compare the version code with the local one,
 * download the APK, verify it against the manifest, and only then release the file.
 */
class SelfUpdate(
  private val updateDir: File,
  private val localVersionCode: Int,
  private val localVersionName: String,
  private val fetchText: (String) -> String = VyrmHttp::getText,
  private val download: (String, File, expectedSize: Long) -> Unit = VyrmHttp::download,
  private val versionUrl: String = "https://updates.example/download/version.json",
  private val apkUrl: String = "https://updates.example/download/vyrm-adapter.apk",
) {
  data class Check(val info: UpdateInfo, val newer: Boolean, val localVersionCode: Int, val localVersionName: String)

  fun check(): Check {
    val info = UpdateManifest.parse(fetchText(versionUrl))
    return Check(
      info = info,
      newer = UpdateManifest.isNewer(info.versionCode, localVersionCode),
      localVersionCode = localVersionCode,
      localVersionName = localVersionName,
    )
  }

  /** Download + verify; on success returns the verified APK file ready to install. */
  @Throws(AdapterException::class, IOException::class, NoSuchAlgorithmException::class)
  fun downloadVerified(): File {
    // The manifest is fetched again here rather than reusing an earlier check, so the
    // newer-than-local test uses the current server version.
    val result = check()
    if (!result.newer) {
      throw AdapterException(
        "update_not_needed",
        "This phone already has the newest adapter (${result.localVersionName}).",
      )
    }
    if (!updateDir.isDirectory && !updateDir.mkdirs()) {
      throw AdapterException("update_io", "Could not create the update folder.")
    }
    // The download lands under a separate name, and verifiedApk only reads the final name, so a
    // half-written or unverified file is never taken as waiting.
    val partial = File(updateDir, "vyrm-adapter.apk.partial")
    val finalFile = File(updateDir, "vyrm-adapter.apk")
    val versionFile = File(updateDir, "version.json")
    try {
      download(apkUrl, partial, result.info.size)
      UpdateVerifier.verifyFile(partial, result.info)
    } catch (e: Exception) {
      // A failed download or verification removes the partial file, then rethrows the original
      // exception unchanged.
      partial.delete()
      throw e
    }
    // Verified: replace any previous update and persist the manifest next to it.
    if (finalFile.exists() && !finalFile.delete()) {
      partial.delete()
      throw AdapterException("update_io", "Could not replace the previous update file.")
    }
    if (!partial.renameTo(finalFile)) {
      partial.delete()
      throw AdapterException("update_io", "Could not save the verified update.")
    }
    // The manifest is written last; verifiedApk needs both files, so no update counts as waiting
    // until this succeeds.
    versionFile.writeText(UpdateManifest.toJson(result.info))
    // Re-verify the final file itself before handing it out.
    UpdateVerifier.verifyFile(finalFile, result.info)
    return finalFile
  }

  /**
   * The previously downloaded, freshly re-verified update. Throws if none is waiting
   * or if it is not newer than the installed version.
   */
  @Throws(AdapterException::class, IOException::class, NoSuchAlgorithmException::class)
  fun verifiedApk(): Pair<File, UpdateInfo> {
    val finalFile = File(updateDir, "vyrm-adapter.apk")
    val versionFile = File(updateDir, "version.json")
    if (!finalFile.isFile || !versionFile.isFile) {
      throw AdapterException("update_missing", "No checked update is waiting. Check for updates first.")
    }
    // The stored manifest is rechecked against the local version, so an update that is already
    // installed is refused.
    val info = UpdateManifest.parse(versionFile.readText())
    if (!UpdateManifest.isNewer(info.versionCode, localVersionCode)) {
      throw AdapterException(
        "update_not_needed",
        "This phone already has the newest adapter ($localVersionName).",
      )
    }
    // The file is hashed again on every call, so changes on disk since the download are caught.
    UpdateVerifier.verifyFile(finalFile, info)
    return finalFile to info
  }

  /** Remove any downloaded/partial update files. */
  fun deleteDownload() {
    File(updateDir, "vyrm-adapter.apk").delete()
    File(updateDir, "vyrm-adapter.apk.partial").delete()
    File(updateDir, "version.json").delete()
  }
}
