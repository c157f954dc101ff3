package com.pelranor.android.webbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.User
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

import java.io.IOException

private const val TAG = "WebViewActivity"

class WebViewActivity : BaseActivity() {
    companion object {
        const val EXTRA_URL = "extra_url"
        /**
         * The URL goes in as an extra, and onCreate finishes at once with a toast if that extra is
         * null or empty.
         */
        fun start(context: Context, url: String) = context.startActivity(Intent(context, WebViewActivity::class.java).apply {
            putExtra(EXTRA_URL, url)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val ab = supportActionBar
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // This is a var because the token parameter may be appended to it below.
        var url: String? = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, R.string.url_required, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                _filePathCallback: ValueCallback<Array<Uri>>?,
                _fileChooserParams: FileChooserParams?
            ): Boolean {
                // Both values are kept in fields because the answer comes later, in
                // onActivityResult. Returning true tells WebView that this activity will call the
                // callback.
                filePathCallback = _filePathCallback
                fileChooserParams = _fileChooserParams

                this@WebViewActivity.openFileChooser()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                // The title and menu refresh on every resource load, so onPrepareOptionsMenu
                // checks canGoBack again as the history changes.
                title = view?.title
                invalidateOptionsMenu()
            }
        }

        // Page scripts see this object as Bridge. Its @JavascriptInterface methods run off the
        // main thread, so each one posts its UI work through runOnUiThread.
        webView.addJavascriptInterface(Bridge(), "Bridge")

        val paramToken = Uri.parse(url)?.getQueryParameter("token")
        if (paramToken.isNullOrEmpty()) {
            val token: String? = PreferenceManager.getDefaultSharedPreferences(this).getString("token", null)
            url += if (!url!!.contains("?")) "?token=${token ?: ""}" else "&token=${token ?: ""}"
        }

        webView.loadUrl(url)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Item 0 of menu_close is shown only while the WebView has history to go back to.
        menu?.getItem(0)?.isVisible = findViewById<WebView>(R.id.webView).canGoBack()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through onBackPressed, so it steps back through web history before
            // it closes the screen.
            android.R.id.home -> onBackPressed()
            R.id.action_close -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
            return
        }

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On any non-OK result, such as a cancel, the callback gets null so that WebView can open
        // its file chooser again.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                // image / mixed media picker
                18 -> {
                    val result = PictureSelector.obtainMultipleResult(data)
                    result?.let {
                        for (media: LocalMedia in result) Log.d(
                            TAG,
                            "onActivityResult: image path: ${media.path}"
                        )
                        filePathCallback?.onReceiveValue(result.map { Uri.parse(String.format("file://%s", it.path)) }
                            .toTypedArray())
                    }
                }

                // single video picker
                17 -> {
                    val result = PictureSelector.obtainMultipleResult(data)
                    result?.let {
                        // Only the first item is used, which matches the SINGLE mode set for
                        // request 17 in openFileChooser.
                        it.firstOrNull()?.let { media ->
                            Log.d(TAG, "onActivityResult() called path = ${media.path}")
                            filePathCallback?.onReceiveValue(arrayOf(Uri.parse(String.format("file://%s", media.path))))
                        }
                    }
                }
            }
        } else {
            filePathCallback?.onReceiveValue(null)
        }

        // The fields are cleared after every result, so the next chooser starts with fresh values
        // from onShowFileChooser.
        filePathCallback = null
        fileChooserParams = null
    }

    private fun openFileChooser() {
        // The accept types are joined with ", ", so ["image/png","video/mp4"] gives "image/png,
        // video/mp4", and the video branch wins because it is checked first. Image types allow up
        // to 9 picks, and any other type opens all media. Both of those use request code 18, which
        // onActivityResult maps to multiple URIs.
        fileChooserParams?.acceptTypes?.joinToString()?.let {
            if (it.contains("video") || it.contains("mp4")) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofVideo())
                    .selectionMode(PictureConfig.SINGLE)
                    .videoMaxSecond(60)
                    .videoMinSecond(5)
                    .forResult(17)
            } else if (it.contains("image") || it.contains("png") || it.contains("jpeg") || it.contains("jpg")) {
                PictureSelector.create(this)
                    .themeStyle(R.style.picture_default_style)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .maxSelectNum(9)
                    .forResult(18)
            } else {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofAll())
                    .selectionMode(PictureConfig.MULTIPLE)
                    .videoMaxSecond(60)
                    .videoMinSecond(5)
                    .forResult(18)
            }
        }
    }

    /**
     * These methods are called by page JavaScript through the interface added in onCreate.
     */
    inner class Bridge {

        @JavascriptInterface
        @Throws(IOException::class)
        fun resetToken() {
            Log.d(TAG, "resetToken() called")
            // A user who is not logged in is sent to LoginActivity with RESTART_APP set to false,
            // and the page gets nothing.
            if (User.notLogin) {
                Intent(this@WebViewActivity, LoginActivity::class.java)
                    .putExtra(LoginActivity.RESTART_APP, false)
                    .also { startActivity(it) }
                return
            }

            // The call blocks on the bridge thread. An empty result skips the page update.
            val token = User.refreshTokenSync()
            if (token.isNotEmpty()) {
                // Finding the WebView and calling evaluateJavascript must happen on the main
                // thread. The token is placed inside single quotes as the argument to resetToken.
                runOnUiThread {
                    // Only a page on the origin this screen was opened with gets the token
                    findViewById<WebView>(R.id.webView)
                        .takeIf { Uri.parse(it.url).run { scheme to authority } == Uri.parse(intent.getStringExtra(EXTRA_URL)).run { scheme to authority } }
                        ?.evaluateJavascript("resetToken('$token')") {
                            Log.d(TAG, "resetToken() execute result = $it")
                        }
                }
            }
        }

        @JavascriptInterface
        fun closePage() {
            runOnUiThread {
                // The screen is closed on the main thread because this bridge method runs on
                // another thread.
                this@WebViewActivity.finish()
            }
        }

        @JavascriptInterface
        fun hiddenHeader() {
            runOnUiThread {
                // Nothing in this class shows the toolbar again after it is hidden.
                this@WebViewActivity.supportActionBar?.hide()
            }
        }
    }

    /**
     * onShowFileChooser sets these fields, openFileChooser and onActivityResult read them, and
     * both are reset to null after each result.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
}
