/*
 * Checks the request layer through model calls against the backend. Success and failure both reach
 * the same three-argument callback, a cancelled call never calls back, an expired session is
 * renewed with a new stored token, and JSON numbers and text are read as booleans and dates.
 * Unlike the screen tests, this class uses Robolectric's default looper mode and has no
 * class-level setup, so each test calls TestSupport.backend or loginAs first.
 */
package com.pelranor.android.rest

import androidx.preference.PreferenceManager
import com.pelranor.android.App
import com.pelranor.android.TestSupport
import com.pelranor.android.model.Event
import com.pelranor.android.model.User
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** The rules every model call rests on: the Result callback, the token refresh and the adapters. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {

    @Test
    fun callbackGivesDataOnSuccessAndTheServersMessageOnFailure() {
        TestSupport.backend()
        var failure: Pair<Boolean, String>? = null
        // A wrong code is refused: data is null and the message is not blank, showing that the
        // server's text is passed on.
        CommonApi.validateSMSCode("13811110000", "000000") { success, data, msg ->
            assertNull(data)
            failure = success to msg
        }
        TestSupport.waitFor { failure != null }
        assertFalse(failure!!.first)
        assertTrue(failure!!.second.isNotBlank())

        var types: List<String>? = null
        CommonApi.loadReportType { success, data, _ -> if (success) types = data }
        TestSupport.waitFor { types != null }
        assertTrue(types!!.isNotEmpty())
    }

    @Test
    fun cancelledCallGetsNoCallback() {
        TestSupport.backend()
        var called = false
        // cancel is called on the returned call straight away. After 300 ms and idling the main
        // thread, the flag must still be false.
        CommonApi.loadReportType { _, _, _ -> called = true }.cancel()
        Thread.sleep(300)
        TestSupport.idleMain()
        assertFalse(called)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheRequestRetried() {
        val user = TestSupport.loginAs("13811110001")
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.self)
        val oldToken = prefs.getString("token", null)
        // With the user's sessions expired, refreshInfo must still report true, and the token in
        // the default preferences must have changed.
        BackendServer.operator.expireSessions(user.userId)
        var ok: Boolean? = null
        User.refreshInfo { ok = it }
        TestSupport.waitFor { ok != null }
        assertTrue(ok!!)
        assertNotEquals(oldToken, prefs.getString("token", null))
    }

    @Test
    fun afterLogoutTheProfileLoadFailsAndSaysSo() {
        val user = TestSupport.loginAs("13811110002")
        var ok: Boolean? = null
        // The test waits for logout's callback and then resets ok, so the second wait sees only
        // the result of refreshInfo.
        user.logout { success, _ -> ok = success }
        TestSupport.waitFor { ok != null }
        ok = null
        User.refreshInfo { ok = it }
        TestSupport.waitFor { ok != null }
        assertFalse(ok!!)
    }

    @Test
    fun numbersReadAsBooleansAndTextAsDates() {
        TestSupport.backend()
        var events: List<Event>? = null
        Event.load(mapOf("page" to "1", "page_size" to "20", "business_id" to "b1")) { _, data, _ -> events = data?.data }
        TestSupport.waitFor { events != null }
        val top = events!!.first { it.activitiesId == "a1" }
        // a1 reads as top and a3 does not, from numeric fields. startTime is formatted back with
        // the CHINA locale and must match the text below.
        assertTrue(top.isTop)
        assertFalse(events!!.first { it.activitiesId == "a3" }.isTop)
        assertEquals("2024-01-01 10:00:00", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(top.startTime))
    }
}
