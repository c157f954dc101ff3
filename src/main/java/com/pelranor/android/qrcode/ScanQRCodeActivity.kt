/*
 * Scans a QR code from a photo taken by the camera app and opens the decoded text in the in-app
 * browser. takePicture asks for camera permission first; once it is granted,
 * onRequestPermissionsResult calls takePicture again. The camera's result reaches
 * onActivityResult, which decodes the returned bitmap with ZXing. A missing bitmap or a failed
 * decode shows a toast and leaves the screen open for another try.
 */
package com.pelranor.android.qrcode

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.webbrowser.WebViewActivity
import kotlinx.android.synthetic.main.activity_scan_qrcode.*

/**
 * The merchant's scanner: the camera takes a picture, the QR code in it is decoded and what it
 * holds is opened in the in-app browser. A picture without a code leaves the screen open for
 * another try.
 */
class ScanQRCodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qrcode)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        scanButton.setOnClickListener { takePicture() }
        // The camera starts as soon as the screen opens; scanButton starts it again.
        takePicture()
    }

    /**
     * The camera permission is asked first; the picture itself comes from the camera app.
     */
    private fun takePicture() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array comes back when the request is interrupted, and all on an
            // empty array would be true, so the isNotEmpty check is needed.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                takePicture()
            } else {
                Toast.makeText(this, R.string.permission_not_ready, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
            // Without EXTRA_OUTPUT the camera app returns a small thumbnail under "data". A
            // missing extra and a failed decode both end in null.
            val text = (data?.extras?.get("data") as? Bitmap)?.let { decode(it) }
            if (text == null) {
                Toast.makeText(this, R.string.qrcode_not_found, Toast.LENGTH_SHORT).show()
            } else {
                WebViewActivity.start(this, text)
                // The scanner closes after opening the browser, so going back does not return to
                // it.
                finish()
            }
        }
    }

    private fun decode(bitmap: Bitmap): String? {
        // The pixels are read as ARGB ints, row by row, with the bitmap width as the stride.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return try {
            // HybridBinarizer turns the luminance into black and white for QRCodeReader, which
            // reads only QR codes. Any ReaderException, such as no code found or a bad checksum,
            // becomes null.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
    }

    companion object {
        /**
         * These two codes tell the permission answer apart from the camera result.
         */
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_PICTURE = 2
    }
}
