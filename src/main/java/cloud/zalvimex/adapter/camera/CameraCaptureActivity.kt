/*
 * Runs a camera screen in one of two modes that the caller picks through the intent. In photo
 * mode, a shutter tap saves a JPEG to the cache, shrinks it under a byte limit and returns it as
 * Base64. In barcode mode, each analysis frame goes to an ML Kit scanner, and the first non-blank
 * code is returned with a short format name. onCreate checks hardware and permission, builds the
 * layout and executor, and calls startCamera, whose listener calls bind to attach the preview and
 * either capture or analysis. Every failure ends with RESULT_CANCELED and a message under
 * EXTRA_ERROR.
 */
package cloud.zalvimex.adapter.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import cloud.zalvimex.adapter.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Captures a photo or reads one barcode, then returns the result. */
class CameraCaptureActivity : AppCompatActivity() {
  /**
   * Created only after the hardware and permission checks pass, so an early exit leaves it unset;
   * onDestroy checks isInitialized for that reason.
   */
  private lateinit var cameraExecutor: ExecutorService
  /**
   * Set by bind in photo mode only; until then takePhoto ends with "not ready".
   */
  private var imageCapture: ImageCapture? = null
  /**
   * Created by bind in barcode mode and closed in onDestroy.
   */
  private var scanner: BarcodeScanner? = null
  /**
   * Frames keep being scanned after a code is found, so compareAndSet lets only the first
   * successful frame set the result.
   */
  private val finished = AtomicBoolean(false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      finishError("This phone has no camera.")
      return
    }
    // Permission is only checked, never requested here, so the caller must obtain it before
    // starting this activity.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      finishError("Camera permission is denied.")
      return
    }
    setContentView(R.layout.activity_camera)
    val previewView = findViewById<PreviewView>(R.id.preview)
    val hint = findViewById<TextView>(R.id.camera_hint)
    val shutter = findViewById<View>(R.id.shutter_button)
    findViewById<View>(R.id.close_camera_button).setOnClickListener {
      finishError("Camera was closed before it finished.")
    }
    previewView.keepScreenOn = true

    cameraExecutor = Executors.newSingleThreadExecutor()
    // A missing mode falls back to photo, and any value other than MODE_BARCODE also takes the
    // photo path.
    val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_PHOTO
    if (mode == MODE_BARCODE) {
      hint.setText(R.string.point_at_code)
      shutter.visibility = View.GONE
    } else {
      hint.setText(R.string.take_photo_hint)
      shutter.setOnClickListener {
        // Disabling the shutter blocks a second capture while one is pending; it is never
        // re-enabled because every capture outcome finishes the activity.
        shutter.isEnabled = false
        takePhoto()
      }
    }
    startCamera(previewView, mode)
  }

  override fun onDestroy() {
    if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
    scanner?.close()
    super.onDestroy()
  }

  private fun startCamera(previewView: PreviewView, mode: String) {
    // The listener runs on the main executor, so bind can touch views and bind to this activity's
    // lifecycle.
    val providerFuture = ProcessCameraProvider.getInstance(this)
    providerFuture.addListener(
        {
          try {
            val provider = providerFuture.get()
            bind(provider, previewView, mode)
          } catch (error: Exception) {
            finishError(error.message ?: "Camera failed to start.")
          }
        },
        ContextCompat.getMainExecutor(this),
    )
  }

  private fun bind(provider: ProcessCameraProvider, previewView: PreviewView, mode: String) {
    // Prefers the back camera and falls back to the front one; with neither, bind returns without
    // binding anything.
    val camera =
        when {
          provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
              CameraSelector.DEFAULT_BACK_CAMERA
          provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
              CameraSelector.DEFAULT_FRONT_CAMERA
          else -> {
            finishError("This phone has no camera.")
            return
          }
        }
    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
    // Clears any use cases still bound to the provider before this session's preview and capture
    // or analysis are bound.
    provider.unbindAll()
    if (mode == MODE_BARCODE) {
      // KEEP_ONLY_LATEST drops frames that arrive while one is still being scanned, so the scanner
      // works on the newest view.
      val analysis =
          ImageAnalysis.Builder()
              .setResolutionSelector(resolution())
              .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
              .build()
      scanner =
          BarcodeScanning.getClient(
              BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build())
      analysis.setAnalyzer(cameraExecutor, ::analyze)
      provider.bindToLifecycle(this, camera, preview, analysis)
    } else {
      val capture =
          ImageCapture.Builder()
              .setResolutionSelector(resolution())
              .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
              .setJpegQuality(80)
              .build()
      imageCapture = capture
      provider.bindToLifecycle(this, camera, preview, capture)
    }
  }

  @androidx.camera.core.ExperimentalGetImage
  private fun analyze(image: ImageProxy) {
    // Every path must close the ImageProxy, because CameraX delivers no further frames until the
    // current one is closed.
    val media = image.image
    if (media == null) {
      image.close()
      return
    }
    val input = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
    val local = scanner ?: run {
      image.close()
      return
    }
    // The frame is closed in the complete listener, after success or failure. A frame whose codes
    // all have blank raw values is ignored, and scanning goes on.
    local
        .process(input)
        .addOnSuccessListener { barcodes ->
          barcodes.firstOrNull { !it.rawValue.isNullOrBlank() }?.let { barcode ->
            if (finished.compareAndSet(false, true)) {
              val result =
                  Intent()
                      .putExtra(EXTRA_TEXT, barcode.rawValue)
                      .putExtra(EXTRA_FORMAT, formatName(barcode.format))
              runOnUiThread {
                setResult(RESULT_OK, result)
                finish()
              }
            }
          }
        }
        .addOnFailureListener { error ->
          runOnUiThread {
            // A scan failure only updates the hint; the activity stays open and the next frame is
            // tried.
            findViewById<TextView>(R.id.camera_hint).text = error.message ?: "Could not read a code."
          }
        }
        .addOnCompleteListener { image.close() }
  }

  private fun takePhoto() {
    val capture = imageCapture ?: return finishError("Camera is not ready.")
    // Each capture writes this same cache file, and every callback path deletes it.
    val file = File(cacheDir, "vyrm-photo.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(file).build()
    capture.takePicture(
        options,
        cameraExecutor,
        object : ImageCapture.OnImageSavedCallback {
          override fun onImageSaved(output: ImageCapture.OutputFileResults) {
            try {
              // For example, a 900,000-byte capture is over the 700,000 limit and is re-encoded,
              // while a 500,000-byte capture is returned exactly as saved.
              val base64 = jpegUnder(file.readBytes(), 700_000)
              file.delete()
              val result = Intent().putExtra(EXTRA_MIME, "image/jpeg").putExtra(EXTRA_BASE64, base64)
              runOnUiThread {
                setResult(RESULT_OK, result)
                finish()
              }
            } catch (error: Exception) {
              file.delete()
              runOnUiThread { finishError(error.message ?: "Could not read the photo.") }
            }
          }

          // An error from takePicture also ends the activity, so the disabled shutter never has to
          // come back.
          override fun onError(exception: ImageCaptureException) {
            file.delete()
            runOnUiThread { finishError(exception.message ?: "Could not take a photo.") }
          }
        })
  }

  /** Re-encodes as JPEG at falling quality until it fits in maxBytes, then returns it as Base64. */
  private fun jpegUnder(source: ByteArray, maxBytes: Int): String {
    // Trace: quality goes 70, 60, 50, 40, then the loop stops at 30, so there are at most four
    // re-encodes. Each pass decodes the previous output, so the losses compound.
    var quality = 70
    var bytes = source
    while (bytes.size > maxBytes && quality >= 40) {
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
          ?: error("Could not read the photo.")
      val out = ByteArrayOutputStream()
      val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
      // The bitmap is recycled before checking ok, so its pixel memory is freed on every pass,
      // including a failed one.
      bitmap.recycle()
      if (!ok) error("Could not compress the photo.")
      bytes = out.toByteArray()
      quality -= 10
    }
    // Still over the limit after quality 40 throws; onImageSaved catches it and turns it into an
    // error result.
    if (bytes.size > maxBytes) error("Photo is too large to return to the page.")
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  /**
   * Asks for 1280x720; if the camera lacks that size, the closest larger size is tried before a
   * smaller one.
   */
  private fun resolution(): ResolutionSelector =
      ResolutionSelector.Builder()
          .setResolutionStrategy(
              ResolutionStrategy(
                  Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
          .build()

  private fun finishError(message: String) {
    // The first result wins: once finishing, later errors such as a close tap or a late callback
    // do not overwrite it.
    if (isFinishing) return
    setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, message))
    finish()
  }

  private fun formatName(format: Int): String =
      when (format) {
        Barcode.FORMAT_QR_CODE -> "qr"
        Barcode.FORMAT_AZTEC -> "aztec"
        Barcode.FORMAT_DATA_MATRIX -> "dataMatrix"
        Barcode.FORMAT_PDF417 -> "pdf417"
        Barcode.FORMAT_CODE_128 -> "code128"
        Barcode.FORMAT_CODE_39 -> "code39"
        Barcode.FORMAT_CODE_93 -> "code93"
        Barcode.FORMAT_CODABAR -> "codabar"
        Barcode.FORMAT_ITF -> "itf"
        Barcode.FORMAT_EAN_13 -> "ean13"
        Barcode.FORMAT_EAN_8 -> "ean8"
        Barcode.FORMAT_UPC_A -> "upca"
        Barcode.FORMAT_UPC_E -> "upce"
        else -> "unknown"
      }

  /**
   * These keys and mode values are shared with the caller, which reads the result extras under the
   * same names.
   */
  companion object {
    const val EXTRA_MODE = "mode"
    const val EXTRA_TEXT = "text"
    const val EXTRA_FORMAT = "format"
    const val EXTRA_MIME = "mime"
    const val EXTRA_BASE64 = "base64"
    const val EXTRA_ERROR = "error"
    const val MODE_PHOTO = "photo"
    const val MODE_BARCODE = "barcode"
  }
}
