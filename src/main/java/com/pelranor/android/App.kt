/*
 * Starts the app-wide IM and push setup when the process is created. Login runs as a chain of
 * callbacks: load initialization info, then, only if the user is logged in, load IM info,
 * initialize TUIKit, broadcast a local "IM" intent and log in with the user's id and signature.
 * After a successful IM login, a repeating timer resends the push token stored in default shared
 * preferences until "XMRegDone" is set. registerXMPush sets that flag and cancels the timer. A
 * force-offline event calls logout, which clears the stored credentials and push keys, and then
 * reopens MainActivity in a fresh task.
 */
package com.pelranor.android

import android.app.Application
import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.blankj.utilcode.util.Utils
import com.pelranor.android.dashboard.MainActivity
import com.pelranor.android.model.IMInfo
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.User
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushToken
import com.tencent.imsdk.utils.IMFunc
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IMEventListener
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.config.GeneralConfig
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs
import com.xiaomi.mipush.sdk.MiPushClient

private const val TAG = "App"

class App : Application() {
    var wxApi: IWXAPI? = null

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        // This is set before the login chain starts because loginIM's success callback reads self,
        // and a lateinit companion field throws if it is read before assignment.
        self = this

        initialIMAndLogin()
    }

    /**
     * Each stage runs only if the previous one reported success. A failure at any stage just ends
     * the chain, and this method does not retry.
     */
    fun initialIMAndLogin() {
        InitializeInfo.load {
            if (it && User.isLogin()) {
                IMInfo.load { success, info, errMsg ->
                    if (success) {
                        // A fresh default GeneralConfig replaces whatever general config
                        // TUIKitConfigs held, just before init.
                        val imOpt = TUIKitConfigs.getConfigs()
                        imOpt.generalConfig = GeneralConfig()
                        TUIKit.init(this, info!!.appId, imOpt)

                        // The broadcast goes out after TUIKit.init but before login, so receivers
                        // learn that the SDK is initialized, not that the user is logged in.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("IM"))
                        // With no cached user, the user info is refreshed first, and login happens
                        // only if that refresh succeeds.
                        if (User.self != null) {
                            loginIM(User.self!!.userId, info.sig)
                        } else {
                            User.refreshInfo {
                                if (it) {
                                    loginIM(User.self!!.userId, info.sig)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loginIM(userId: String, userSig: String) {
        TUIKit.login(userId, userSig, object : IUIKitCallBack {
            override fun onSuccess(data: Any?) {
                Log.d(TAG, "TUIKit.login onSuccess() called with: data = [$data]")
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@App)
                // Until push registration is marked done, the stored token is sent at once (the
                // timer's first tick) and again every 60 s; with no stored token, a tick sends
                // nothing.
                if (sharedPreferences.getBoolean("XMRegDone", false).not()) {
                    // Cancelling first means a repeated login replaces the old timer rather than
                    // leaving two timers ticking.
                    countDownTimer?.cancel()
                    // A Long.MAX_VALUE duration means the timer in effect never finishes, so only
                    // a cancel stops it. Ticks come every 60 × 1000 = 60000 ms.
                    countDownTimer = object : CountDownTimer(Long.MAX_VALUE, 60 * 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // The flag is checked again on every tick because registerXMPush sets
                            // it once the upload succeeds.
                            if (sharedPreferences.getBoolean("XMRegDone", false).not()) {
                                val token = sharedPreferences.getString("XMRegID", null)
                                if (token != null) {
                                    registerXMPush(token)
                                }
                            }
                        }

                        override fun onFinish() {

                        }

                    }
                    countDownTimer?.start()
                }

                // Registration is requested only on Xiaomi devices. The timer above resends
                // whatever token is already stored under "XMRegID".
                if (IMFunc.isBrandXiaoMi()) {
                    MiPushClient.registerPush(self, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
                }
            }

            override fun onError(module: String?, errCode: Int, errMsg: String?) {
                Log.d(TAG, "TUIKit.login onError() called with: module = [$module], errCode = [$errCode], errMsg = [$errMsg]")
            }
        })

        // The listener is added as soon as the login call is made, whatever the login's outcome.
        TUIKit.addIMEventListener(imEventListener)
    }

    /**
     * The token is saved before the upload, so timer ticks can resend it even if this upload
     * fails.
     */
    fun registerXMPush(token: String){
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit().apply {
            putString("XMRegID", token)
            apply()
        }

        TIMManager.getInstance()
                .setOfflinePushToken(TIMOfflinePushToken(7251L, token), object : TIMCallBack {
                    override fun onSuccess() {
                        Log.d(TAG, "setOfflinePushToken onSuccess() called")
                        // Marking registration done makes later logins skip the timer, until
                        // logout removes the flag.
                        PreferenceManager.getDefaultSharedPreferences(this@App).apply {
                            edit().apply {
                                putBoolean("XMRegDone", true)
                                apply()
                            }
                        }
                        countDownTimer?.cancel()
                    }

                    override fun onError(code: Int, desc: String?) {
                        Log.d(TAG, "setOfflinePushToken onError() called with: p0 = [$code], p1 = [$desc]")
                        // An error also cancels the timer, so no further periodic attempts follow
                        // until loginIM starts a new timer.
                        countDownTimer?.cancel()
                    }

                })
    }

    /**
     * The timer is shared by loginIM, which creates and starts it, and by registerXMPush, which
     * cancels it after an upload.
     */
    internal var countDownTimer: CountDownTimer? = null

    private val imEventListener = object : IMEventListener() {
        override fun onForceOffline() {
            // The stored credentials are cleared before navigating, so the restarted MainActivity
            // sees a logged-out state.
            logout()

            startActivity(Intent(this@App, MainActivity::class.java).apply {
                putExtra("show_offline", true)
                // NEW_TASK is needed to start an activity from the Application context. CLEAR_TASK
                // drops existing activities, so MainActivity opens alone with "show_offline" set.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    /**
     * The push keys are removed along with the login keys, so the next login restarts the token
     * timer.
     */
    fun logout() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val sharedPreferencesEdit = sharedPreferences.edit()
        User.self = null
        sharedPreferencesEdit.remove("userId")
        sharedPreferencesEdit.remove("token")
        sharedPreferencesEdit.remove("tokenPassword")
        sharedPreferencesEdit.remove("XMRegDone")
        sharedPreferencesEdit.remove("XMRegID")
        sharedPreferencesEdit.apply()

        TUIKit.removeIMEventListener(imEventListener)
    }

    companion object {
        lateinit var self: App

        const val ACTION_IM_OFF_LINE = "im_off_line"
    }
}
