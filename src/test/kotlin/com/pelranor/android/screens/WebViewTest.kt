/*
 * Tests WebViewActivity under Robolectric with a paused looper: the token appended to the loaded
 * URL, the JavaScript bridge registered as Bridge, and the file chooser routed to the picture
 * picker. The tests call bridge methods by reflection from a background thread, as a page's script
 * would. They then idle the main looper, or wait, before checking what the WebView shadow last
 * loaded or evaluated. Each test begins signed out, and only the first signs in.
 */
package com.pelranor.android.screens

import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.User
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.stub.server.BackendServer
import com.luck.picture.lib.config.PictureMimeType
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
import kotlin.concurrent.thread

/** The in-app browser: the user's token on the page, the page's JS bridge, and file choosing. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WebViewTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before
    fun signedOut() {
        User.self = null
    }

    /**
     * url may be null; putExtra then stores a null string, which the second test uses for the
     * no-address case.
     */
    private fun open(url: String?) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(App.self, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, url)).setup().get()

    private val WebViewActivity.webView get() = findViewById<WebView>(R.id.webView)

    @Test
    fun aPageGetsMyTokenAndCanRenewItThroughTheBridge() {
        TestSupport.loginAs("13870000001")
        // Builds the page address from the stub backend's base URL, so …/api/ becomes
        // …/h5/page/privacy.
        val page = BackendServer.baseUrl.replace("/api/", "/h5/page/privacy")
        val activity = open(page)
        val token = PreferenceManager.getDefaultSharedPreferences(App.self).getString("token", null)
        assertEquals("$page?token=$token", shadowOf(activity.webView).lastLoadedUrl)

        // The page's script calls Bridge.resetToken() on the WebView's JS thread
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Bridge")
        // getJavascriptInterface returns a plain Object, so the method is looked up by reflection;
        // join makes the call finish before the test goes on.
        thread { bridge.javaClass.getMethod("resetToken").invoke(bridge) }.join()
        // The renewed token reaches the page through JavaScript that is evaluated later, hence the
        // wait.
        waitFor { shadowOf(activity.webView).lastEvaluatedJavascript != null }
        // matchEntire accepts only a script of the exact form resetToken('…'); the captured group
        // is the new token, which must be a live session in the backend store.
        val renewed = Regex("resetToken\\('(.+)'\\)").matchEntire(shadowOf(activity.webView).lastEvaluatedJavascript)!!.groupValues[1]
        assertTrue(BackendServer.store.sessions.containsKey(renewed))
        // A page that a link led to on another site gets no token
        activity.webView.loadUrl("https://elsewhere.example/page")
        thread { bridge.javaClass.getMethod("resetToken").invoke(bridge) }.join()
        TestSupport.idleMain()
        // The last evaluated script is still the earlier one, so the call from the foreign page
        // put no token on it.
        assertEquals("resetToken('$renewed')", shadowOf(activity.webView).lastEvaluatedJavascript)

        thread { bridge.javaClass.getMethod("closePage").invoke(bridge) }.join()
        TestSupport.idleMain()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutALoginTheBridgeAsksForOneAndWithoutAnAddressThePageCloses() {
        val activity = open("http://127.0.0.1/h5/page/service?token=given")
        assertEquals("http://127.0.0.1/h5/page/service?token=given", shadowOf(activity.webView).lastLoadedUrl)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Bridge")
        thread { bridge.javaClass.getMethod("resetToken").invoke(bridge) }.join()
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The default here is true, so a false result means the intent carries RESTART_APP set to
        // false.
        assertFalse(login.getBooleanExtra(LoginActivity.RESTART_APP, true))

        val empty = open(null)
        assertEquals("No page address", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)
    }

    @Test
    fun aPagesFileInputGetsThePicturesIPick() {
        val activity = open("http://127.0.0.1/h5/page/publish-vote")
        var chosen: Array<Uri>? = null
        // Calls the chrome client directly with inline params that ask for several images; the
        // callback keeps the Uris it is given.
        shadowOf(activity.webView).webChromeClient!!.onShowFileChooser(activity.webView, ValueCallback { chosen = it },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent(): Intent = Intent()
            })
        // peek leaves the intent queued; its mime extra must ask the picker for images.
        assertEquals(PictureMimeType.ofImage(), shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra("mime", -1))
        val file = galleryFile("cover.png")
        pickInGallery(activity, "cover.png")
        // The page must get back a file Uri built from the picked file's absolute path.
        assertEquals(listOf(Uri.parse("file://" + file.absolutePath)), chosen!!.toList())
    }
}
