// Stand-in for the CodeScanner library (com.budiyev.android.codescanner): opens the back camera
// (android.hardware.Camera), shows its preview in CodeScannerView and decodes its preview frames
// with ZXing core off the main thread; in SINGLE mode it stops after one code until startPreview
// is called again. The flash turns the torch on and off; the focus settings are kept as the app
// sets them, and the camera focuses as it does by itself. Written for this project; not the
// library's code.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

enum class AutoFocusMode { SAFE }

enum class ScanMode { SINGLE }

fun interface DecodeCallback { fun onDecoded(result: Result) }

fun interface ErrorCallback { fun onError(error: Throwable) }

/** Hosts the camera preview surface; [previewCamera] is the camera the scanner has open. */
class CodeScannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val surface = SurfaceView(context)
    private var surfaceReady = false

    var previewCamera: Camera? = null
        internal set(value) {
            field = value
            if (value != null && surfaceReady) attach(value, surface.holder)
        }

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                previewCamera?.let { attach(it, holder) }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
                previewCamera?.let { runCatching { it.stopPreview(); it.setPreviewDisplay(null) } }
            }
        })
    }

    private fun attach(cam: Camera, holder: SurfaceHolder) {
        runCatching { cam.stopPreview(); cam.setPreviewDisplay(holder); cam.startPreview() }
    }
}

class CodeScanner(context: Context, private val view: CodeScannerView) {
    companion object {
        const val CAMERA_BACK = -1
        @JvmField val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }

    var camera = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode = AutoFocusMode.SAFE
    var scanMode = ScanMode.SINGLE
    var isAutoFocusEnabled = true
    var isFlashEnabled = false
        set(value) {
            field = value
            device?.let { applyFlash(it) }
        }
    @Volatile var decodeCallback: DecodeCallback? = null
    @Volatile var errorCallback: ErrorCallback? = null

    private var device: Camera? = null
    private var executor: ExecutorService? = null
    private val busy = AtomicBoolean(false)
    @Volatile private var decoding = false
    private var frameWidth = 0
    private var frameHeight = 0

    /** Opens the camera if needed and (re)starts decoding; in SINGLE mode this resumes after a code. */
    fun startPreview() {
        decoding = true
        if (device != null) return
        if (executor == null) executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "CodeScanner-decoder").apply { isDaemon = true }
        }
        try {
            val cam = Camera.open() ?: throw RuntimeException("No back camera available")
            device = cam
            configure(cam)
            cam.setErrorCallback { code, _ -> errorCallback?.onError(RuntimeException("Camera error $code")) }
            cam.setPreviewCallback { data, c -> onFrame(data, c) }
            view.previewCamera = cam
            cam.startPreview()
        } catch (e: Exception) {
            releaseResources()
            errorCallback?.onError(e)
        }
    }

    /** Stops the preview, releases the camera and the decoder thread. */
    fun releaseResources() {
        decoding = false
        val cam = device
        device = null
        view.previewCamera = null
        cam?.let { runCatching { it.setPreviewCallback(null); it.stopPreview(); it.release() } }
        executor?.shutdown()
        executor = null
    }

    private fun configure(cam: Camera) {
        val p = cam.parameters
        p.previewFormat = ImageFormat.NV21
        cam.parameters = p
        applyFlash(cam)
        readFrameSize(cam)
    }

    private fun applyFlash(cam: Camera) {
        try {
            val p = cam.parameters
            p.flashMode = if (isFlashEnabled) Camera.Parameters.FLASH_MODE_TORCH
            else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = p
        } catch (e: RuntimeException) { // no flash unit: the camera refuses the mode
        }
    }

    private fun readFrameSize(cam: Camera) {
        cam.parameters.previewSize.let { frameWidth = it.width; frameHeight = it.height }
    }

    private fun onFrame(data: ByteArray?, cam: Camera) {
        if (data == null || !decoding || cam !== device) return
        if (data.size != frameWidth * frameHeight * 3 / 2) readFrameSize(cam)
        val w = frameWidth
        val h = frameHeight
        if (w <= 0 || h <= 0 || data.size < w * h) return
        val pool = executor ?: return
        if (!busy.compareAndSet(false, true)) return // a frame is still being decoded: drop this one
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)
        pool.execute {
            try {
                val result = decode(data, w, h, hints)
                if (result != null && decoding) {
                    if (scanMode == ScanMode.SINGLE) decoding = false
                    decodeCallback?.onDecoded(result)
                }
            } catch (e: Exception) {
                errorCallback?.onError(e)
            } finally {
                busy.set(false)
            }
        }
    }

    private fun decode(data: ByteArray, w: Int, h: Int, hints: Map<DecodeHintType, Any>): Result? {
        val source = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
        val reader = MultiFormatReader().apply { setHints(hints) }
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        }
    }
}
