/*
 * Robolectric tests of the hot tab on MainActivity for a logged-in user. The tab lists recommended
 * events and a follow feed of moments. hotTab() logs in, keeps the user id in me, switches the
 * pager and waits for the events to show. The tests then act on single rows through their buttons
 * and the dialogs those buttons open. Each result is checked on screen and as a relation, report
 * or row in BackendServer.store.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.tapInDialog
import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.textView
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dashboard.ui.follow.FollowRecommendFragment
import com.pelranor.android.dashboard.ui.follow.RecommendEventFragment
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.stub.server.BackendServer
import com.pelranor.stub.server.MomentRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The hot tab: recommended events (J16-J20) and the follow feed of moments (J21). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HotTabTest {
    companion object {
        /**
         * Makes sure BackendServer is running before the login in hotTab sends its first request.
         */
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Set only by hotTab, so every test has to call hotTab before it reads me or uses store.has.
     */
    private lateinit var me: String
    /**
     * Reads BackendServer.store each time it is used, so it is never an outdated copy.
     */
    private val store get() = BackendServer.store

    @Before fun clean() = resetDash()

    private fun hotTab(): MainActivity {
        // The login stores the user's credentials, so the main screen starts as this user.
        me = TestSupport.loginAs("13800000116").userId
        return startMain().also {
            // Moves the main pager to the hot tab. The wait that follows ensures the event list
            // has loaded before any row is looked up.
            it.findViewById<ViewPager>(R.id.navViewPager).currentItem = 201
            waitForText(it.window.decorView, "Latte art vote")
        }
    }

    /** The list row that shows [text]. */
    private fun MainActivity.row(text: String): View =
        generateSequence<View>(window.decorView.textView(text)) { it.parent as? View }.first { it.parent is RecyclerView }

    /**
     * Opens the more menu of the row that shows [text], then taps the [action] entry in the dialog
     * that comes up.
     */
    private fun MainActivity.more(text: String, action: String) {
        row(text).findViewById<View>(R.id.moreButton).performClick()
        tapInDialog(action)
    }

    @Test
    fun J16_recommendedEventsListAndOpen() {
        val main = hotTab()
        val screen = main.window.decorView.texts()
        assertTrue(screen.containsAll(listOf("Latte art vote", "Movie night draw", "Harbour Cafe")))
        // The screen must not show "Summer menu vote", even though the list does show other
        // events.
        assertFalse(screen.contains("Summer menu vote"))
        main.row("Movie night draw").performClick()
        val intent = main.started()
        assertEquals(WebViewActivity::class.java.name, intent.target())
        // The web page opens the event through the activities_id query parameter, which is a2 for
        // Movie night draw.
        assertTrue(intent.getStringExtra(WebViewActivity.EXTRA_URL)!!.endsWith("activities_id=a2"))
    }

    @Test
    fun J17_collectAnEvent() {
        val main = hotTab()
        main.row("Latte art vote").findViewById<View>(R.id.collectButton).performClick()
        // Collecting writes an "ecollect" relation from the user to event a1 in the store.
        waitFor { store.has("ecollect", me, "a1") }
    }

    @Test
    fun J17_leavingWhileTheListReloads() {
        val main = hotTab()
        val hot = main.supportFragmentManager.fragments.filterIsInstance<FollowRecommendFragment>().single()
        val heart = main.row("Latte art vote").findViewById<View>(R.id.collectButton)
        // Starts a reload of the event list. The heart tap and the detach then happen while that
        // reload is still pending.
        hot.childFragmentManager.fragments.filterIsInstance<RecommendEventFragment>().single().refresh()
        heart.performClick()
        main.supportFragmentManager.beginTransaction().detach(hot).commitNow()
        // Lets the pending answers arrive after the fragment is detached. The test passes as long
        // as nothing throws meanwhile.
        TestSupport.settle()
    }

    @Test
    fun J18_notInterestedRemovesTheEvent() {
        val main = hotTab()
        main.more("Latte art vote", main.getString(R.string.action_not_interest))
        waitFor { pass(20); !main.window.decorView.texts().contains("Latte art vote") }
        // Hiding the event on screen comes with an "enoint" relation from the user to a1.
        assertTrue(store.has("enoint", me, "a1"))
    }

    @Test
    fun J19_blockingTheAuthorHidesTheirEvents() {
        val main = hotTab()
        main.more("Latte art vote", main.getString(R.string.action_add_block))
        // Blocking writes a "black" relation to s1, the author of the event. The event then leaves
        // the list, while Movie night draw stays.
        waitFor { store.has("black", me, "s1") }
        waitFor { pass(20); !main.window.decorView.texts().contains("Latte art vote") }
        waitForText(main.window.decorView, "Movie night draw")
    }

    @Test
    fun J20_reportAnEvent() {
        val main = hotTab()
        main.more("Latte art vote", main.getString(R.string.action_report_event))
        tapInDialog("Spam")
        waitFor { store.reports.isNotEmpty() }
        // A report names the table, the row id and the reason, so this one points at Activities
        // row a1.
        assertEquals(listOf("Activities", "a1", "Spam"), store.reports.single().let { r -> listOf("table", "tableId", "type").map { r.get(it).asString } })
    }

    @Test
    fun J21_followFeedReportNotInterestedAndBlock() {
        val main = hotTab()
        synchronized(store) {
            // Follows merchant b1 and adds two moments written by s1 for b1, so the follow feed
            // has two rows.
            store.relPut("follow", me, "b1")
            listOf("New beans today", "Open till late").forEach { val id = store.id(); store.moments[id] = MomentRow(id, "s1", "b1", it, null, null) }
        }
        // Switches to the follow tab, found by its label.
        main.window.decorView.textView(main.getString(R.string.tab_follow_moment)).performClick()
        waitForText(main.window.decorView, "Open till late")
        main.more("New beans today", main.getString(R.string.title_report))
        tapInDialog("Offensive content")
        // Reports on moments are filed under table Dynamic.
        waitFor { store.reports.any { it.get("table").asString == "Dynamic" } }
        main.more("New beans today", main.getString(R.string.action_not_interest))
        waitFor { pass(20); !main.window.decorView.texts().contains("New beans today") }
        main.more("Open till late", main.getString(R.string.action_add_block))
        // Waits until the block is stored and the blocked author's moment has left the screen.
        waitFor { pass(20); store.has("black", me, "s1") && !main.window.decorView.texts().contains("Open till late") }
    }
}
