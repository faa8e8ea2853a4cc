/*
 * Turns an APK file into a list of signer certificate digests and throws AdapterException with
 * code bad_signature unless that list is non-empty and each entry passes SignerCheck.
 * assertKnownSigner is the public entry point. It calls signerSha256, which picks PackageManager
 * flags and fields by API level, maps each certificate through UpdateVerifier.sha256, and throws
 * on its own when the archive or its signatures cannot be read. Nothing is kept between calls.
 */
package cloud.zalvimex.adapter.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import cloud.zalvimex.adapter.core.AdapterException
import cloud.zalvimex.adapter.core.SignerCheck
import cloud.zalvimex.adapter.core.UpdateVerifier
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Pre-install signer check for a staged update APK.
 *
 * Reads the APK's signer certificate digests (`PackageManager.getPackageArchiveInfo` with
 * signature flags) and refuses any package whose signer is not known to [SignerCheck].
 */
object ApkSignerGate {

    /**
     * Throws unless the APK has at least one signer and every signer matches a known Vyrm key.
     */
    @Throws(AdapterException::class, IOException::class, NoSuchAlgorithmException::class)
    fun assertKnownSigner(context: Context, apk: File) {
        val candidates = signerSha256(context, apk)
        if (candidates.isEmpty()) {
            throw AdapterException("bad_signature", "The update has no signature. It was not installed.")
        }
        // Every candidate must match, so one unknown signer rejects the package even when the
        // others pass; for example, digests [known, unknown] fail on the second.
        val mismatch = candidates.firstOrNull { !SignerCheck.matchesKnownPrefix(it) }
        if (mismatch != null) {
            throw AdapterException("bad_signature", "The update is not signed by Vyrm. It was not installed.")
        }
    }

    /** SHA-256 digest(s) of the APK's embedded signer certificate(s). */
    @Throws(AdapterException::class, IOException::class, NoSuchAlgorithmException::class)
    private fun signerSha256(context: Context, apk: File): List<String> {
        // GET_SIGNING_CERTIFICATES fills signingInfo from API 28 (P). Earlier releases only offer
        // GET_SIGNATURES, which fills the deprecated signatures array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo returns null for a file it cannot parse, and that case is rejected
        // like an unsigned package.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw AdapterException("bad_signature", "Could not read the update package. It was not installed.")

        val certs: List<ByteArray> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
                ?: throw AdapterException("bad_signature", "The update has no signature. It was not installed.")
            // The certificate history is not available with multiple signers, so the content
            // signers are checked instead. With a single signer the history also contains
            // rotated-out past certificates, and each of them must then match as well.
            val chain = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            if (chain == null || chain.isEmpty()) {
                throw AdapterException("bad_signature", "The update has no signature. It was not installed.")
            }
            chain.map { it.toByteArray() }
        } else {
            @Suppress("DEPRECATION")
            val sigs = info.signatures
            if (sigs == null || sigs.isEmpty()) {
                throw AdapterException("bad_signature", "The update has no signature. It was not installed.")
            }
            sigs.map { it.toByteArray() }
        }

        return certs.map { UpdateVerifier.sha256(it) }
    }
}
