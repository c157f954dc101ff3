/*
 * Drives the main screen's page-indexed pager under a paused looper. Each test logs in or stays
 * logged out, starts MainActivity and moves the pager by setting currentItem. It then asserts
 * which activity was started, which views are shown or which page the pager ended on. The backend
 * is prepared once per class and the dashboard state is reset before every test method, so login
 * state set by one test does not carry over to the next.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.dialogWith
import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.textView
import com.pelranor.android.views
import com.pelranor.android.pass
import com.pelranor.android.waitForText
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.User
import com.tencent.imsdk.TIMManager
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
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before fun clean() = resetDash()

    /**
     * The extension looks the pager up on each call, so after a recreate it reads the new
     * activity's pager rather than the destroyed one's.
     */
    private val MainActivity.pager get() = findViewById<ViewPager>(R.id.navViewPager)

    @Test
    fun J1_otherTabsAskForLoginThenOpen() {
        val main = startMain()
        // While logged out, selecting page 203 is expected to start LoginActivity and snap the
        // pager back to page 200.
        main.pager.currentItem = 203
        pass(50)
        assertEquals(LoginActivity::class.java.name, main.started().target())
        assertEquals(200, main.pager.currentItem)

        TestSupport.loginAs("13800000101")
        main.pager.currentItem = 203
        pass(50)
        // After logging in, the same page opens in place: settingsLabel is shown and mapView is
        // not.
        assertTrue(main.findViewById<View>(R.id.settingsLabel).isShown)
        assertFalse(main.findViewById<View>(R.id.mapView).isShown)
    }

    @Test
    fun J1_aRecreatedMainScreenShowsOneTab() {
        TestSupport.loginAs("13800000105")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Page 201 is visited before 203, so more than one tab has been created before the
        // activity is recreated.
        listOf(201, 203).forEach { screen.get().pager.currentItem = it; pass(50) }
        // rotated: the fragment manager brings back the tabs it held, the pager its page
        val main = screen.recreate().get()
        pass(50)
        assertEquals(203, main.pager.currentItem)
        // Counts shown settingsLabel views across the whole view tree, so a restored tab plus a
        // newly created duplicate would give 2 and fail.
        assertEquals(1, main.window.decorView.views().count { it.id == R.id.settingsLabel && it.isShown })
        assertFalse(main.findViewById<View>(R.id.mapView).isShown)
    }

    @Test
    fun J2_scrollingTheEventListHidesAndShowsTheTabBar() {
        TestSupport.loginAs("13800000102")
        val main = startMain()
        main.pager.currentItem = 201
        waitForText(main.window.decorView, "Latte art vote")
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Scrolling the list down by 40 px is expected to push the pager down by twice its own
        // height. Scrolling back by the same 40 px returns it to 0.
        list.scrollBy(0, 40)
        pass(400)
        assertEquals(main.pager.height * 2f, main.pager.translationY)
        list.scrollBy(0, -40)
        pass(400)
        assertEquals(0f, main.pager.translationY)
    }

    @Test
    fun J3_loggedInElsewhereShowsTheOfflineNotice() {
        TestSupport.loginAs("13800000103")
        App.self.initialIMAndLogin()
        // The IM login finishes later, so the test polls for a login user before forcing the
        // offline event.
        waitFor { TIMManager.getInstance().loginUser != null }
        TIMManager.getInstance().forceOffline()
        pass(50)
        assertFalse(User.isLogin())
        // The offline handling is expected to log the user out and start an activity from the
        // application. That started intent is replayed to build the MainActivity that must show
        // the offline dialog.
        val intent: Intent = shadowOf(App.self).nextStartedActivity
        val main = startMain(intent)
        val dialog = dialogWith(main.getString(R.string.im_offline_msg))
        // Tapping OK must close the dialog and leave the pager on page 200.
        dialog.window!!.decorView.textView(main.getString(R.string.action_ok)).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(200, main.pager.currentItem)
    }

    @Test
    fun J4_backTwiceExits() {
        val main = startMain()
        main.onBackPressed()
        assertEquals(main.getString(R.string.repeat_to_exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The first press only shows the toast. After the 3100 ms wait a single press still does
        // not finish, so the earlier press no longer counts. Two presses in a row do finish the
        // activity.
        pass(3100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
