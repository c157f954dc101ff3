/*
 * Exercises the notices page of MainActivity and the pages reached from page 203. Notices are
 * pushed through the IM SDK's TIMManager.deliver, either before the screen opens or while it is
 * open. The tests then check the list contents, the unread count and the system notifications.
 * Page entries are tapped through tap, which asserts each view is visible, clicks it and returns
 * the intent the click started. tab logs in as the given number before starting MainActivity and
 * selecting a page. Some tests log in again on an already open screen to change what the next tap
 * opens.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.textView
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.authenticate.MerchantAuthenticateActivity
import com.pelranor.android.comment.CommentListActivity
import com.pelranor.android.dashboard.ui.mine.MineFragment
import com.pelranor.android.feedback.FeedbackActivity
import com.pelranor.android.invite.InviteMerchantActivity
import com.pelranor.android.merchant.ApplyJoinActivity
import com.pelranor.android.merchant.FansListActivity
import com.pelranor.android.merchant.FollowListActivity
import com.pelranor.android.merchant.JoinSuccessActivity
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.moments.MineMomentActivity
import com.pelranor.android.prize.PrizeActivity
import com.pelranor.android.settings.SettingsActivity
import com.pelranor.stub.server.BackendServer
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** The notices tab (J22) and the Mine tab (J23-J27). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class NoticesAndMineTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Before fun clean() = resetDash()

    private fun tab(mobile: String, page: Int): MainActivity {
        TestSupport.loginAs(mobile)
        return startMain().also {
            it.findViewById<ViewPager>(R.id.navViewPager).currentItem = page
            pass(50)
        }
    }

    private fun MainActivity.tap(id: Int): android.content.Intent {
        // Failing here, rather than clicking a hidden view, keeps a test from passing on an entry
        // the user could not see.
        assertTrue(findViewById<View>(id).isShown)
        findViewById<View>(id).performClick()
        return started()
    }

    @Test
    fun J22_noticesShowTextAndCommentNoticesAndOpenTheComments() {
        // The profile gives the sender "notice" a display name, which the list is expected to show
        // as System.
        TIMFriendshipManager.getInstance().setUserProfile(TIMUserProfile("notice", "System"))
        // Both messages are delivered before login and before the screen exists, so they are
        // already in the conversation when the notices page first loads.
        TIMManager.getInstance().deliver("notice", TIMMessage().apply { addElement(TIMTextElem().apply { text = "Welcome aboard" }) })
        TIMManager.getInstance().deliver("notice", TIMMessage().apply {
            addElement(TIMCustomElem().apply { data = JsonObject().apply { addProperty("type", "Comment") }.toString().toByteArray() })
        })
        val main = tab("13800000122", 202)
        val list = main.findViewById<View>(R.id.noticeListView)
        waitForText(list, "Welcome aboard")
        // The custom element must be shown as the comment_notice_text string, not as its raw JSON.
        assertTrue(list.texts().containsAll(listOf("System", main.getString(R.string.comment_notice_text))))
        list.textView(main.getString(R.string.comment_notice_text)).performClick()
        assertEquals(CommentListActivity::class.java.name, main.started().target())
        // By the end of the flow the notice conversation must report 0 unread messages.
        assertEquals(0L, TIMManager.getInstance().getConversation(com.tencent.imsdk.TIMConversationType.C2C, "notice")!!.unreadMessageNum)
    }

    /** A comment notice as the IM server pushes it: a custom element whose Body quotes [post] of [quoter]. */
    private fun commentNotice(post: String, quoter: String) = TIMManager.getInstance().deliver("notice", TIMMessage().apply {
        addElement(TIMCustomElem().apply {
            // The JSON is built by string templating, so post and quoter ids go in unescaped and
            // must not contain quotes.
            data = """{"type":"Comment","quoatedPost":{"id":"$post","quoter":{"id":"$quoter"}}}""".toByteArray()
        })
    })

    @Test
    fun J22_commentNoticesArrivingWhileTheTabIsOpen() {
        commentNotice("p1", "u7")
        val main = tab("13800000122", 202)
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.noticeListView)
        waitFor { pass(20); list.adapter!!.itemCount > 0 }
        // Records the row count after the first notice so the next wait can expect exactly one
        // more row.
        val shown = list.adapter!!.itemCount

        commentNotice("p2", "u7")
        // A notice for a new post p2 arriving while the page is open adds one row. Checked right
        // after, it posts no system notification.
        waitFor { pass(20); list.adapter!!.itemCount == shown + 1 }
        val notifications = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)

        // A second notice on p2, this time from another quoter, is expected to raise exactly one
        // notification. Its text is new_comment_notification formatted with 1.
        commentNotice("p2", "u8")
        waitFor { notifications.allNotifications.size == 1 }
        assertEquals(main.getString(R.string.new_comment_notification, 1),
            shadowOf(notifications.allNotifications[0]).contentText)
    }

    @Test
    fun J23_J26_anApprovedMerchantSeesProfileStatsAndMerchantEntries() {
        val main = tab("13900000001", 203)
        // The page's texts are read from the parent of settingsLabel, so the lookup relies on that
        // label sitting in the same container as the profile views.
        val mine = main.findViewById<View>(R.id.settingsLabel).parent as View
        waitForText(mine, "Harbour Cafe")
        assertTrue(mine.texts().containsAll(listOf("Coffee by the river", "1000")))
        assertTrue(main.findViewById<View>(R.id.merchantInfoView).isShown)
        // tap also requires merchantCertificationLabel to be visible for this account before it
        // clicks.
        assertEquals(MerchantAuthenticateActivity::class.java.name, main.tap(R.id.merchantCertificationLabel).target())
    }

    @Test
    fun J23_leavingBeforeTheProfileRefreshAnswers() {
        TestSupport.loginAs("13800000123")
        val main = startMain()
        main.findViewById<ViewPager>(R.id.navViewPager).currentItem = 203
        // executePendingTransactions makes the page's MineFragment exist now, and single() fails
        // if there are zero or several. The fragment is detached at once, before the settle, so
        // the test checks that a profile reply arriving after the detach does not crash.
        val fragments = main.supportFragmentManager
        fragments.executePendingTransactions()
        fragments.beginTransaction().detach(fragments.fragments.filterIsInstance<MineFragment>().single()).commitNow()
        TestSupport.settle()
    }

    @Test
    fun J24_applyToJoinOrSeeTheApplicationStatus() {
        val main = tab("13800000124", 203)
        // Logged in as a non-merchant, the entry opens the application form. Logging in again as a
        // merchant on the same open screen changes what the next tap opens, without restarting
        // MainActivity.
        assertEquals(ApplyJoinActivity::class.java.name, main.tap(R.id.applyJoinView).target())
        TestSupport.loginAs("13900000001")
        assertEquals(JoinSuccessActivity::class.java.name, main.tap(R.id.applyJoinView).target())
        // After the operator rejects b1, the test logs in again before tapping. The entry then
        // shows the denied toast and opens the form with the edit extra set to true.
        BackendServer.operator.rejectBusiness("b1")
        TestSupport.loginAs("13900000001")
        val resubmit = main.tap(R.id.applyJoinView)
        assertEquals(main.getString(R.string.join_merchant_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(resubmit.getBooleanExtra("edit", false))
    }

    @Test
    fun J25_enterMyMerchantPage() {
        val main = tab("13900000001", 203)
        // The merchant entry may appear later than the page itself, so the test polls for it
        // before tapping.
        waitFor { pass(20); main.findViewById<View>(R.id.enterMerchantView).isShown }
        val intent = main.tap(R.id.enterMerchantView)
        assertEquals(MerchantActivity::class.java.name, intent.target())
        // The started intent must carry the shop id b1 and the owner's user id s1.
        assertEquals("b1", intent.getStringExtra("merchantId"))
        assertEquals("s1", intent.getStringExtra("userId"))
    }

    @Test
    fun J27_theMineEntriesOpenTheirScreens() {
        val main = tab("13900000001", 203)
        waitFor { pass(20); main.findViewById<View>(R.id.fansView).isShown }
        // Entries are tapped one after another on the same screen, and each tap's started intent
        // is checked against the activity class it maps to.
        mapOf(
            R.id.settingsLabel to SettingsActivity::class.java, R.id.followView to FollowListActivity::class.java,
            R.id.myGiftLabel to PrizeActivity::class.java,
            R.id.userFeedbackLabel to FeedbackActivity::class.java, R.id.mineActivityLabel to MineMomentActivity::class.java,
            R.id.fansView to FansListActivity::class.java, R.id.inviteMerchantLabel to InviteMerchantActivity::class.java
        ).forEach { (id, screen) -> assertEquals(screen.name, main.tap(id).target()) }
    }
}
