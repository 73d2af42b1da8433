/*
 * Converts a PDF file on disk into one PNG image per page and resolves the JavaScript promise with
 * an array of maps holding uri, width and height. A call from JavaScript enters through rasterize,
 * which queues the work on a single background thread, so calls run one after another in the order
 * they arrive. rasterizeFile checks the input, opens the renderer and owns closing it. renderPages
 * walks the pages and uses pageScale to choose each page's output size. Images go to a fixed
 * folder under the app cache, named from the source file name and the page index.
 */
package com.dormelor.taldenix.reactNativeBridge

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

class PdfRasterizerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
  /**
   * One worker thread keeps rasterizing off the bridge thread and runs queued jobs strictly one at
   * a time.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = NAME

  override fun invalidate() {
    // shutdownNow interrupts the running job and drops queued ones, so the promises of dropped
    // jobs are never settled.
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun rasterize(filePath: String, targetWidthPx: Double, promise: Promise) {
    executor.execute { rasterizeFile(filePath, targetWidthPx, promise) }
  }

  private fun rasterizeFile(filePath: String, targetWidthPx: Double, promise: Promise) {
    val sourceFile = File(filePath.removePrefix(FILE_SCHEME))
    if (!sourceFile.exists()) {
      promise.reject(ERROR_CODE, "No PDF at $filePath")
      return
    }
    val outputDir = File(reactApplicationContext.cacheDir, OUTPUT_DIR)
    // mkdirs is tried only when the folder is missing, and a failure rejects before the PDF is
    // opened.
    if (!outputDir.exists() && !outputDir.mkdirs()) {
      promise.reject(ERROR_CODE, "Could not create ${outputDir.absolutePath}")
      return
    }
    var descriptor: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    try {
      descriptor = ParcelFileDescriptor.open(sourceFile, ParcelFileDescriptor.MODE_READ_ONLY)
      renderer = PdfRenderer(descriptor)
      promise.resolve(renderPages(renderer, sourceFile, outputDir, targetWidthPx))
    } catch (error: Exception) {
      promise.reject(ERROR_CODE, error)
    } catch (error: OutOfMemoryError) {
      promise.reject(ERROR_CODE, error)
    } finally {
      // The renderer is closed before the descriptor it reads from, and runCatching keeps a
      // failing close from throwing on the worker thread after the promise is settled.
      runCatching { renderer?.close() }
      runCatching { descriptor?.close() }
    }
  }

  private fun renderPages(
    renderer: PdfRenderer,
    sourceFile: File,
    outputDir: File,
    targetWidthPx: Double,
  ): WritableArray {
    val pages = Arguments.createArray()
    for (index in 0 until renderer.pageCount) {
      renderer.openPage(index).use { page ->
        val scale = pageScale(page.width, page.height, targetWidthPx)
        // Truncating can give 0 for a tiny page, and createBitmap rejects a zero size, so each
        // side is held at 1 or more.
        val width = (page.width * scale).toInt().coerceAtLeast(1)
        val height = (page.height * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
          // Opaque white background under the rendered page.
          bitmap.eraseColor(Color.WHITE)
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          // The same source name gives the same file names on every call, so a later run
          // overwrites earlier PNGs; for example, invoice.pdf gives invoice-0.png, invoice-1.png
          // and so on.
          val imageFile = File(outputDir, "${sourceFile.nameWithoutExtension}-$index.png")
          FileOutputStream(imageFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, output)
          }
          pages.pushMap(
            Arguments.createMap().apply {
              putString("uri", "$FILE_SCHEME${imageFile.absolutePath}")
              putInt("width", width)
              putInt("height", height)
            },
          )
        } finally {
          // The bitmap is recycled in finally so that a failed render or write still frees its
          // pixel memory at once.
          bitmap.recycle()
        }
      }
    }
    return pages
  }

  private fun pageScale(pageWidth: Int, pageHeight: Int, targetWidthPx: Double): Double {
    // For example, a 612x792 page with a target of 1224 gives 2.0; with no positive target,
    // DEFAULT_SCALE is used instead.
    val fromTarget = if (targetWidthPx > 0) targetWidthPx / pageWidth.coerceAtLeast(1) else DEFAULT_SCALE
    val maxEdge = max(pageWidth, pageHeight).coerceAtLeast(1)
    // The smaller factor wins, which keeps the longer side within MAX_EDGE: the cap for 792 is
    // 2048/792≈2.59, so 2.0 stands and the output is 1224x1584.
    return minOf(fromTarget, MAX_EDGE.toDouble() / maxEdge)
  }

  companion object {
    private const val NAME = "PdfRasterizer"
    private const val ERROR_CODE = "PDF_RASTERIZE_FAILED"
    private const val OUTPUT_DIR = "invoice-pages"
    private const val FILE_SCHEME = "file://"
    private const val PNG_QUALITY = 100
    private const val DEFAULT_SCALE = 2.0
    private const val MAX_EDGE = 2048
  }
}
