package ru.valrorix.rpmobile.stubs
// Stand-in for the system camera app (MediaStore.ACTION_IMAGE_CAPTURE) that the QR scanner opens; test class path only.

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Shadows.shadowOf

/**
 * Answers the camera request the activity has started (TakePicturePreview) the way a camera app
 * does: RESULT_OK with a preview bitmap in the "data" extra, here a picture of a QR code holding
 * [text]. Fails when the activity has opened no camera.
 */
object FakeCameraApp {
    fun pictureOfQr(activity: Activity, text: String, size: Int = 400) {
        val shadow = shadowOf(activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
            ?: error("no camera was opened")
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else -1 }
        val picture = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
    }
}
