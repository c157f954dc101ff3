/*
 * Runs the login screen, where a user signs in either with a mobile number plus an SMS code or
 * through WeChat OAuth. Both routes save userId, token and tokenPassword to default shared
 * preferences, reload the user with User.refreshInfo, start the IM session through App and then
 * close, first relaunching MainActivity as a fresh task when the RESTART_APP extra was true.
 * WeChat login is split across the lifecycle: the button sends an auth request, and onResume later
 * consumes the code found in WXEntryActivity.code. The WeChat API is registered from onCreate,
 * which may first need an asynchronous InitializeInfo load, and wxInitSuccess gates the WeChat
 * button until that finishes. Pending calls and the SMS countdown are cancelled in onDestroy.
 */
package com.pelranor.android.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.pelranor.android.App
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dashboard.MainActivity
import com.pelranor.android.dialog.BindMobileDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.android.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // Held so onDestroy can cancel it; replaced each time a code request succeeds.
    private var countDownTimer: CountDownTimer? = null
    // Set only once the WeChat API has been created and registered; until then the WeChat button
    // shows an error dialog instead of sending a request.
    private var wxInitSuccess = false
    // Copied from the RESTART_APP extra; when true, each successful login path starts MainActivity
    // with CLEAR_TASK and NEW_TASK before finishing, so the main screen becomes the root of a new
    // task; when false the activity just finishes.
    private var restartApp = false

    companion object {
        /**
         * Intent extra key, read as a Boolean in onCreate with false as the default.
         */
        const val RESTART_APP = "restart"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        restartApp = intent.getBooleanExtra(RESTART_APP, false)
        // May return before WeChat is ready, because the InitializeInfo load it can start is
        // asynchronous.
        registerWechat()

        requestCodeButton.setOnClickListener {
            val hud = showSpinIndicator()
            // The toast at the end shows the server message on both success and failure; only
            // success disables the button and starts the countdown.
            CommonApi.requestValidateCode(mobileField.text.toString()) { success, code, msg ->
                hud.dismiss()
                if (success) {
                    requestCodeButton.isEnabled = false
                    // Runs 60,000 ms with a tick each 1,000 ms; the label shows whole seconds left
                    // by integer division, so 59,400 ms remaining shows 59. onFinish restores the
                    // label and re-enables the button.
                    countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                        override fun onFinish() {
                            requestCodeButton.text = getString(R.string.get_sms_code)
                            requestCodeButton.isEnabled = true
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            requestCodeButton.text = getString(R.string.request_code_count_down, millisUntilFinished / 1000)
                        }

                    }
                    countDownTimer?.start()
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
        loginButton.setOnClickListener {
            // Fields are checked only for emptiness; the first empty one stops the click with its
            // hint toast.
            if (mobileField.text.isEmpty()) {
                Toast.makeText(this, R.string.mobile_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (validCodeField.text.isEmpty()) {
                Toast.makeText(this, R.string.sms_valid_code_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val hud = showSpinIndicator()
            User.login(mobileField.text.toString(), validCodeField.text.toString()) { success, body, msg ->
                hud.dismiss()
                if (success) {
                    body?.let {
                        // tokenPassword is read unconditionally here, unlike the WeChat path in
                        // onResume, where it may be absent.
                        val userId = it.get("userId").asString
                        val token = it.get("token").asString
                        val tokenPassword = it.get("tokenPassword").asString
                        // The lambda form of edit applies the changes when the block ends, and
                        // this happens before refreshInfo is called.
                        PreferenceManager.getDefaultSharedPreferences(this).edit {
                            putString("userId", userId)
                            putString("token", token)
                            putString("tokenPassword", tokenPassword)
                        }
                    }
                    // Its Boolean result is not checked on this path, unlike in onResume.
                    User.refreshInfo {
                        // The IM session needs the logged-in user, so it starts once the user is
                        // loaded.
                        App.self.initialIMAndLogin()
                        if (restartApp) {
                            val intent = Intent(this, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        finish()
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        loginByWechat.setOnClickListener {
            if (wxInitSuccess) {
                // Comparing with true also treats a null wxApi as not installed.
                if (App.self.wxApi?.isWXAppInstalled == true) {
                    // send OAuth request
                    val req = SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        state = "wx_login"
                        transaction = "wx_login"
                    }
                    App.self.wxApi?.sendReq(req)

                } else {
                    Toast.makeText(this, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Reached whenever initialization has not succeeded, including while the load is
                // still running; OK closes the screen.
                AlertDialog.Builder(this)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.initialize_failed)
                        .setPositiveButton(R.string.action_ok) { _, _ ->
                            finish()
                        }
                        .show()
            }
        }
        privacyFile.setOnClickListener {
            // Each link opens only when InitializeInfo is loaded and carries that URL; otherwise
            // the tap does nothing.
            InitializeInfo.self?.h5?.privacy?.let { WebViewActivity.start(this, it) }
        }
        serviceFile.setOnClickListener {
            InitializeInfo.self?.h5?.service?.let { WebViewActivity.start(this, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs when the user comes back from WeChat; a non-null code means an auth
        // result is waiting to be exchanged for a login.
        WXEntryActivity.code?.let {
            User.login(it) { success, jsonObject, msg ->
                if (success) {
                    jsonObject?.let {
                        val userId = it.get("userId").asString
                        val token = it.get("token").asString
                        // The safe call lets tokenPassword be missing; in that case its stored
                        // preference is left untouched.
                        val tokenPassword = it.get("tokenPassword")?.asString
                        PreferenceManager.getDefaultSharedPreferences(this).edit {
                            putString("userId", userId)
                            putString("token", token)
                            tokenPassword?.let { password ->
                                putString("tokenPassword", password)
                            }
                        }

                    }
                    User.refreshInfo {
                        // Starts IM once the user is loaded; a user without a mobile is not
                        // logged in yet, so that waits for the binding below.
                        App.self.initialIMAndLogin()
                        // it is the refresh result; only after a successful refresh is the mobile
                        // checked, while a failed refresh closes the screen the same way as a user
                        // who already has a mobile.
                        if (it) {
                            if (User.self!!.mobile.isNullOrEmpty()) {
                                // Back presses and outside taps cannot dismiss the dialog, so the
                                // screen stays until binding completes and this callback runs.
                                val dialog = BindMobileDialog(this) {
                                    // Only now is the user logged in (with a mobile), so the IM
                                    // session starts here.
                                    App.self.initialIMAndLogin()
                                    if (restartApp) {
                                        val intent = Intent(this, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                    }
                                    finish()
                                }
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                dialog.show()
                            } else {
                                if (restartApp) {
                                    val intent = Intent(this, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                }
                                finish()
                            }
                        } else {
                            if (restartApp) {
                                val intent = Intent(this, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                            finish()
                        }
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
            // Cleared right after the request starts, not when it finishes, so a later onResume,
            // such as the one after the bind dialog, does not log in again with the same code.
            WXEntryActivity.code = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks that would otherwise keep updating requestCodeButton after the activity is
        // gone.
        countDownTimer?.cancel()
        // Cancels each tracked call, such as the InitializeInfo load added in registerWechat, then
        // empties the list.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }

    private fun registerWechat() {
        // Without InitializeInfo the WeChat app id is unknown, so it is loaded first and
        // registration happens in the callback; if it is already loaded, registration happens at
        // once.
        if (InitializeInfo.self == null) {
            calls += InitializeInfo.load { success ->
                if (success) {
                    // Creates the WeChat API with the app id from InitializeInfo and stores it on
                    // App, where the WeChat button reads it.
                    App.self.wxApi = WXAPIFactory.createWXAPI(App.self, InitializeInfo.self!!.weixinAppId).apply {
                        registerApp(InitializeInfo.self!!.weixinAppId)
                    }
                    wxInitSuccess = true
                } else {
                    InitializeInfo.load()
                    // On failure an error dialog is shown and OK closes the screen, while
                    // wxInitSuccess stays false.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.title_error)
                            .setMessage(R.string.initialize_failed)
                            .setPositiveButton(R.string.action_ok) { _, _ ->
                                finish()
                            }
                            .show()
                }
            }
        } else {
            wxInitSuccess = true
            App.self.wxApi = WXAPIFactory.createWXAPI(App.self, InitializeInfo.self!!.weixinAppId).apply {
                registerApp(InitializeInfo.self!!.weixinAppId)
            }
        }
    }

}
