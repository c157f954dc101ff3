/*
 * Dialog that binds a mobile number to User.self using an SMS validation code, sized to 80% of the
 * screen width. The send-code button requests a code and, on success, starts a 60-second countdown
 * that keeps the button disabled. The login button calls bindMobile. On success it updates the
 * user's mobile, saves the returned credentials to default shared preferences, invokes
 * successCallback and dismisses. The close button logs out, and the timer is cancelled when the
 * dialog leaves the window.
 */
package com.pelranor.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.blankj.utilcode.util.ScreenUtils
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi

class BindMobileDialog(context: Context, val successCallback: (() -> Unit)? = null) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = View.inflate(context, R.layout.dialog_bind_mobile, null)
        setContentView(view)

        val screenWidth = ScreenUtils.getScreenWidth()
        // For example, a screen 1080 px wide gives a dialog 864 px wide with wrapped height.
        view.layoutParams = FrameLayout.LayoutParams((screenWidth * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // The spinner appears only when ownerActivity is set; otherwise hud stays null.
            val hud = ownerActivity?.let { showSpinIndicator(it) }

            // Requires User.self to be non-null.
            User.self!!.bindMobile(
                findViewById<EditText>(R.id.mobileField).text.toString(),
                findViewById<EditText>(R.id.validationCodeField).text.toString()
            ) { isSuccess, data, errorMsg ->
                hud?.dismiss()
                if (isSuccess) {
                    // The number is read again from the field when the callback fires, so it
                    // reflects any edits made during the request.
                    User.self = User.self?.apply { mobile = findViewById<EditText>(R.id.mobileField).text.toString() }
                    data?.let {
                        // userId and token must be present in data, while tokenPassword is stored
                        // only when it exists.
                        val userId = data["userId"].asString
                        val token = data["token"].asString
                        val tokenPassword = data["tokenPassword"]?.asString

                        PreferenceManager.getDefaultSharedPreferences(context).edit().let {
                            it.putString("userId", userId)
                            it.putString("token", token)
                            tokenPassword?.run { it.putString("tokenPassword", this) }
                            it.apply()
                        }
                    }

                    successCallback?.invoke()
                    dismiss()
                }
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.sendSmsCodeButton).setOnClickListener {
            val hud = ownerActivity?.let { showSpinIndicator(it) }
            CommonApi.requestValidateCode(findViewById<EditText>(R.id.mobileField).text.toString()) { isSuccess, data, text ->
                hud?.dismiss()
                if (isSuccess) {
                    startCountDown()
                }

                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            // The logout callback ignores both of its arguments and calls App.self.logout(). The
            // dialog dismisses without waiting for it.
            User.self?.logout { _, _ -> App.self.logout() }
            dismiss()
        }
    }

    private var countDownTimer: CountDownTimer? = null
    fun startCountDown() {
        findViewById<Button>(R.id.sendSmsCodeButton).isEnabled = false
        // Ticks every second for 60 seconds. onTick shows whole seconds left, so 59400 ms displays
        // as "59 S".
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                // Cleared so onDetachedFromWindow has nothing left to cancel.
                countDownTimer = null
                findViewById<Button>(R.id.sendSmsCodeButton).setText(R.string.get_sms_code)
                findViewById<Button>(R.id.sendSmsCodeButton).isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<Button>(R.id.sendSmsCodeButton).text = "${millisUntilFinished / 1000} S"
            }

        }
        countDownTimer?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the ticks so they do not touch the button after the dialog is detached.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
