/*
 * Covers the login screen against the stub backend, with every test starting signed out. The SMS
 * path requests a code, reads it back from the backend and logs in. Success means the activity
 * finishes, the user id and token are stored in default shared preferences, the token names a live
 * backend session, and the IM SDK logs in as the same user. The WeChat path moves the screen to
 * the background while a fake WeChat answers with an auth code, then binds a mobile in a dialog.
 * Other tests cover input errors, a cancelled WeChat login, and the privacy link depending on
 * loaded init info.
 */
package com.pelranor.android.screens

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dialog.BindMobileDialog
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.User
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.stub.server.BackendServer
import com.tencent.imsdk.TIMManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LoginTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before
    fun signedOut() {
        // With no cached user, any signed-in state seen later can only come from the login in that
        // test.
        User.self = null
    }

    /**
     * Returns the controller rather than the activity so the WeChat test can drive the lifecycle.
     */
    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup()

    @Test
    fun logInWithMobileAndSmsCode() {
        val activity = start().get()
        activity.findViewById<EditText>(R.id.mobileField).setText("13820000001")
        val requestCode = activity.findViewById<TextView>(R.id.requestCodeButton)
        requestCode.performClick()
        // Once a code is requested the button is disabled and its label becomes a countdown.
        waitFor { !requestCode.isEnabled }
        assertTrue(requestCode.text.startsWith("Resend in"))
        // The code is read from the backend's record for this mobile, as the user would read it
        // from the SMS.
        activity.findViewById<EditText>(R.id.validCodeField).setText(BackendServer.lastCode("13820000001"))
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        waitFor { activity.isFinishing }
        assertEquals("13820000001", User.self!!.mobile)
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
        assertEquals(User.self!!.userId, prefs.getString("userId", null))
        // The stored token must match a session the backend actually holds, not merely be present.
        assertTrue(BackendServer.store.sessions.containsKey(prefs.getString("token", null)))
        // The session starts: IM logs in as this user
        waitFor { TIMManager.getInstance().loginUser == User.self!!.userId }
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessageAndAnEmptyMobileAsksForIt() {
        val activity = start().get()
        // With an empty mobile the check is local, so the toast is read immediately.
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.mobileField).setText("13820000002")
        activity.findViewById<EditText>(R.id.validCodeField).setText("000000")
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        // Waiting for any different toast catches the server's refusal of the wrong code without
        // depending on its wording.
        waitFor { ShadowToast.getTextOfLatestToast() != "Please enter a valid mobile number" }
        assertFalse(activity.isFinishing)
        assertEquals(null, User.self)
    }

    @Test
    fun logInWithWeChatThenBindAMobile() {
        WeChat.install()
        val controller = start()
        val activity = controller.get()
        // The WeChat button is tapped only once both the init info and the WeChat API object are
        // present.
        waitFor { InitializeInfo.self != null && App.self.wxApi != null }
        activity.findViewById<TextView>(R.id.loginByWechat).performClick()
        // WeChat comes to the front, the user agrees, and WeChat answers the app
        controller.pause().stop()
        WeChat.answer(SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            // The backend derives the WeChat key from this code, which is checked below as
            // "wx:wx-code-7".
            code = "wx-code-7"
            state = "wx_login"
            transaction = "wx_login"
        })
        // The screen resumes after the answer has arrived, and is then expected to ask for a
        // mobile to bind.
        controller.restart().start().resume()
        waitFor { ShadowDialog.getLatestDialog() is BindMobileDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.mobileField).setText("13820000003")
        dialog.findViewById<Button>(R.id.sendSmsCodeButton).performClick()
        waitFor { BackendServer.lastCode("13820000003") != null }
        dialog.findViewById<EditText>(R.id.validationCodeField).setText(BackendServer.lastCode("13820000003"))
        dialog.findViewById<Button>(R.id.loginButton).performClick()
        waitFor { activity.isFinishing }
        assertFalse(dialog.isShowing)
        assertEquals("13820000003", User.self!!.mobile)
        // single() also proves that exactly one backend user carries this WeChat key.
        assertEquals("13820000003", BackendServer.store.users.values.single { it.wxKey == "wx:wx-code-7" }.mobile)
        waitFor { TIMManager.getInstance().loginUser == User.self!!.userId }
    }

    @Test
    fun cancellingInWeChatShowsLoginFailed() {
        WeChat.install()
        start()
        waitFor { App.self.wxApi != null }
        // No login tap is needed here; the returned activity is the one that received the reply.
        val entry = WeChat.answer(SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_USER_CANCEL
            transaction = "wx_login"
        })
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast())
        // The receiving activity closes itself after showing the failure toast.
        assertTrue(entry.isFinishing)
    }

    @Test
    fun thePrivacyLinkOpensThePolicyPage() {
        val activity = start().get()
        // Before the init info has loaded (or when its load failed) the link does nothing
        InitializeInfo.self = null
        activity.findViewById<TextView>(R.id.privacyFile).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Reloading provides the policy URL that the second tap must open.
        InitializeInfo.load()
        waitFor { InitializeInfo.self != null }
        activity.findViewById<TextView>(R.id.privacyFile).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        // The URL extra must equal the privacy entry among the h5 links of the loaded init info.
        assertEquals(InitializeInfo.self!!.h5.privacy, next.getStringExtra(WebViewActivity.EXTRA_URL))
    }
}
