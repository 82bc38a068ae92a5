// Stand-in for the CodeScanner library (com.budiyev.android.codescanner): frames from
// android.hardware.Camera's preview callback, decoded with ZXing core. Written for this project;
// not the library's code.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.SystemClock
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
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

enum class AutoFocusMode { SAFE, CONTINUOUS }

enum class ScanMode { SINGLE, CONTINUOUS, PREVIEW }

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

class CodeScanner(private val context: Context, private val view: CodeScannerView) {
    companion object {
        const val CAMERA_BACK = -1
        const val CAMERA_FRONT = -2
        @JvmField val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
        private const val SAFE_FOCUS_INTERVAL_MS = 2000L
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
    private var safeFocus = false
    private var lastFocus = 0L

    /** Opens the camera if needed and (re)starts decoding; in SINGLE mode this resumes after a code. */
    fun startPreview() {
        decoding = scanMode != ScanMode.PREVIEW
        if (device != null) return
        if (executor == null) executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "CodeScanner-decoder").apply { isDaemon = true }
        }
        try {
            val (cam, id) = openCamera()
            if (cam == null) throw RuntimeException("No camera available")
            device = cam
            configure(cam, id)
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

    private fun openCamera(): Pair<Camera?, Int> {
        val facing = when (camera) {
            CAMERA_BACK -> Camera.CameraInfo.CAMERA_FACING_BACK
            CAMERA_FRONT -> Camera.CameraInfo.CAMERA_FACING_FRONT
            else -> return Camera.open(camera) to camera
        }
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == facing) return Camera.open(i) to i
        }
        return (if (camera == CAMERA_BACK) Camera.open() else null) to -1
    }

    private fun configure(cam: Camera, id: Int) {
        val p = cam.parameters
        p.supportedPreviewSizes?.filter { it.width * it.height <= 1280 * 720 }
            ?.maxByOrNull { it.width * it.height }?.let { p.setPreviewSize(it.width, it.height) }
        p.previewFormat = ImageFormat.NV21
        safeFocus = false
        if (isAutoFocusEnabled) {
            val modes = p.supportedFocusModes.orEmpty()
            val continuous = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            if (autoFocusMode == AutoFocusMode.CONTINUOUS && continuous in modes) p.focusMode = continuous
            else if (Camera.Parameters.FOCUS_MODE_AUTO in modes) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                safeFocus = autoFocusMode == AutoFocusMode.SAFE
            }
        }
        cam.parameters = p
        if (id >= 0) runCatching { cam.setDisplayOrientation(displayOrientation(id)) }
        applyFlash(cam)
        readFrameSize(cam)
    }

    private fun displayOrientation(id: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(id, info)
        @Suppress("DEPRECATION")
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.rotation * 90
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            (360 - (info.orientation + rotation) % 360) % 360
        else (info.orientation - rotation + 360) % 360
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
        if (safeFocus) {
            val now = SystemClock.uptimeMillis()
            if (now - lastFocus >= SAFE_FOCUS_INTERVAL_MS) {
                lastFocus = now
                runCatching { cam.cancelAutoFocus(); cam.autoFocus(null) }
            }
        }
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
