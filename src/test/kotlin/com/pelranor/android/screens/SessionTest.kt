/*
 * Exercises the app's session bootstrap, forced sign-out and push receiver under Robolectric with
 * a paused main looper, against the backend that TestSupport.backend() starts once for the class.
 * Each test begins signed out. loginAndBootstrap signs in through TestSupport, calls
 * App.initialIMAndLogin and then polls until TIMManager reports that user. The push tests then
 * wait on the XMRegDone preference and compare the stored XMRegID with IM's offline push token.
 * The other tests read the activity that the application context started next.
 */
package com.pelranor.android.screens

import android.content.Intent
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.pelranor.android.App
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dashboard.MainActivity
import com.pelranor.android.model.User
import com.pelranor.android.receiver.XiaomiMsgReceiver
import com.tencent.imsdk.TIMManager
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowBuild

/** App's session bootstrap (IM login and push token), forced offline, and the push receiver. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SessionTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before
    fun signedOut() {
        // Clears the signed-in user so that no login from an earlier test carries into this one.
        User.self = null
    }

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(App.self)

    private fun loginAndBootstrap(mobile: String): User {
        val me = TestSupport.loginAs(mobile)
        App.self.initialIMAndLogin()
        // Returns only once IM reports this user as logged in, so the push-token checks that
        // follow see a finished login.
        waitFor { TIMManager.getInstance().loginUser == me.userId }
        return me
    }

    @Test
    fun onAXiaomiPhoneTheIMLoginRegistersPushAndHandsTheTokenToIM() {
        ShadowBuild.setBrand("Xiaomi")
        loginAndBootstrap("13810000001")
        waitFor { prefs.getBoolean("XMRegDone", false) }
        assertEquals(prefs.getString("XMRegID", null), TIMManager.getInstance().offlinePushToken!!.token)
    }

    @Test
    fun aStoredTokenNotYetRegisteredIsSentByTheRetryTimer() {
        ShadowBuild.setBrand("generic")
        // commit = true writes synchronously, so the stored token is in place before the bootstrap
        // below reads preferences.
        prefs.edit(commit = true) { putString("XMRegID", "token-from-last-run") }
        loginAndBootstrap("13810000002")
        waitFor { prefs.getBoolean("XMRegDone", false) }
        assertEquals("token-from-last-run", TIMManager.getInstance().offlinePushToken!!.token)
    }

    @Test
    fun forcedOfflineSignsOutAndOpensMainWithTheOfflineNotice() {
        loginAndBootstrap("13810000003")
        TIMManager.getInstance().forceOffline()
        waitFor { User.self == null }
        assertNull(prefs.getString("token", null))
        assertFalse(prefs.contains("userId"))
        // nextStartedActivity takes the next queued intent started from the application context.
        val next = shadowOf(App.self).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show_offline", false))
    }

    @Test
    fun tappingAPushNotificationOpensMain() {
        XiaomiMsgReceiver().onReceive(App.self, Intent().putExtra("mipush_message", MiPushMessage("new comment")))
        val next = shadowOf(App.self).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A start from a non-Activity context, such as the receiver's, needs
        // FLAG_ACTIVITY_NEW_TASK, which this checks.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
