/*
 * Checks QR scanning and the settings screen. picture builds the camera's answer: a 160×160 bitmap
 * in the data extra. The bitmap holds a QR code of the given text or, for null, is all white.
 * Results are returned to ScanQRCodeActivity through Robolectric's receiveResult, using the
 * capture intent the activity started. The settings test clicks edit-profile and logout, then
 * inspects the login state and the stored preferences.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.started
import com.pelranor.android.target
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.model.User
import com.pelranor.android.qrcode.ScanQRCodeActivity
import com.pelranor.android.settings.SettingsActivity
import com.pelranor.android.user.EditUserInfoActivity
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ScanAndSettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before fun clean() = resetDash()

    /** The picture the camera app hands back: [text] as a QR code, or a blank page. */
    private fun picture(text: String?): Intent {
        // The matrix is always encoded, with "-" when text is null, but for null every pixel is
        // painted white so no code can be found. The bitmap matches the 160×160 matrix, so each
        // matrix cell maps to one pixel.
        val matrix = QRCodeWriter().encode(text ?: "-", BarcodeFormat.QR_CODE, 160, 160)
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        for (x in 0 until 160) for (y in 0 until 160) bitmap.setPixel(x, y, if (text != null && matrix[x, y]) Color.BLACK else Color.WHITE)
        return Intent().putExtra("data", bitmap)
    }

    @Test
    fun J14_scanningAPrizeCodeOpensItsPage() {
        TestSupport.loginAs("13900000001")
        // Camera permission is granted before setup, so the activity is expected to fire the image
        // capture intent straight away.
        shadowOf(App.self).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanQRCodeActivity::class.java).setup().get()
        val camera = scan.started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        // A blank picture shows qrcode_not_found and keeps the scanner open for another attempt.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, picture(null))
        assertEquals(scan.getString(R.string.qrcode_not_found), ShadowToast.getTextOfLatestToast())
        assertFalse(scan.isFinishing)

        val url = BackendServer.origin + "/h5/coupon/use?user_coupon_id=42"
        // scanButton starts a new capture, and the result is delivered to that newly started
        // intent.
        scan.findViewById<android.view.View>(R.id.scanButton).performClick()
        shadowOf(scan).receiveResult(scan.started(), Activity.RESULT_OK, picture(url))
        val page = scan.started()
        assertEquals(WebViewActivity::class.java.name, page.target())
        assertEquals(url, page.getStringExtra(WebViewActivity.EXTRA_URL))
        // A coupon URL on the backend's origin must open WebViewActivity with the URL unchanged
        // and close the scanner.
        assertTrue(scan.isFinishing)
    }

    @Test
    fun settingsEditProfileAndLogOut() {
        TestSupport.loginAs("13800000131")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.editProfileLabel).performClick()
        assertEquals(EditUserInfoActivity::class.java.name, settings.started().target())
        settings.findViewById<android.view.View>(R.id.logoutLabel).performClick()
        // Logout finishes SettingsActivity only later, so the test polls for that before checking
        // the session state.
        waitFor { settings.isFinishing }
        // The logout request goes out without the token (the app's rule for its token path), so only
        // the app forgets the session.
        assertFalse(User.isLogin())
        assertEquals(null, androidx.preference.PreferenceManager.getDefaultSharedPreferences(App.self).getString("token", null))
    }
}
