/*
 * Tests the comment notification list, replying from it, and the report sheet, all as the fan. The
 * @Before step builds a fixed thread in the backend: the shop posts a moment, the fan comments,
 * the shop answers that comment, and the fan logs in last. The ids it keeps are read from the
 * store with last(). One test holds the store's lock while it starts the screen and switches
 * lists, so that the first page is not answered until after the switch.
 */
package com.pelranor.android.screens

import com.pelranor.android.call
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.comment.CommentListActivity
import com.pelranor.android.comment.ReplayCommentActivity
import com.pelranor.android.dialog.ReportCommentDialog
import com.pelranor.android.model.Comment
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User
import com.pelranor.stub.server.BackendServer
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** My comment notifications, replying to one, and reporting one (the report sheet outlives a rotation). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CommentScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    private val shop = "13900000001"
    private val fan = "13830000001"
    private lateinit var momentId: String
    private lateinit var shopReplyId: String
    /**
     * Both texts carry System.nanoTime, and JUnit makes a new instance for each test, so each test
     * looks for texts of its own.
     */
    private val mine = "Looks great " + System.nanoTime()
    private val answer = "Thanks, come by " + System.nanoTime()

    /** The shop posts a moment, the fan comments on it, the shop answers; then the fan is signed in. */
    @Before
    fun conversation() {
        User.self = null
        // The user is cleared and the store reset before anything is posted, so last() below picks
        // the entries made here.
        BackendServer.operator.reset()
        TestSupport.loginAs(shop)
        // call returns the result before the store is read, so the last moment or comment in the
        // store is the one just made.
        call<JsonNull> { Moment.publish(JsonObject().apply { addProperty("content", "New roast today") }, it) }
        momentId = BackendServer.store.moments.values.last().dynamicId
        TestSupport.loginAs(fan)
        call<JsonNull> { Comment.reply(mine, momentId, null, it) }
        val fanComment = BackendServer.store.comments.values.last().dynamicCommentId
        TestSupport.loginAs(shop)
        // The shop's answer replies to the fan's comment. Its id is kept as the target for the
        // reply and report tests.
        call<JsonNull> { Comment.reply(answer, momentId, fanComment, it) }
        shopReplyId = BackendServer.store.comments.values.last().dynamicCommentId
        TestSupport.loginAs(fan)
    }

    @Test
    fun myNotificationsListAllThenOnlyRepliesToMe() {
        val activity = Robolectric.buildActivity(CommentListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(list, answer)
        // In the all-comments list, both the fan's own comment and the shop's answer appear.
        assertTrue(list.texts().contains(mine))

        activity.findViewById<TextView>(R.id.groupView).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup item is fired through the shadow's click listener. After that, only the answer
        // to the fan remains.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_comment_me))
        assertEquals("Replies to me", activity.findViewById<TextView>(R.id.groupView).text)
        waitForText(list, answer)
        assertFalse(list.texts().contains(mine))
    }

    /** The first page of all comments is still on its way when the user picks "Replies to me". */
    @Test
    fun switchingWhileAPageLoadsShowsOnlyTheChosenList() {
        val activity: CommentListActivity
        // Holding the store's lock while the screen starts and the list is switched keeps the
        // backend from answering the all-comments page until after the switch.
        synchronized(BackendServer.store) {
            activity = Robolectric.buildActivity(CommentListActivity::class.java).setup().get()
            activity.findViewById<TextView>(R.id.groupView).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_comment_me))
        }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(list, answer)
        TestSupport.settle()
        pass(700)
        // After settle and pass(700), the list must hold only the answer, with no trace of the
        // fan's own comment from the earlier page, and no dialog may be left showing.
        assertEquals(listOf(answer), list.texts().filter { it == answer || it == mine })
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun replyToACommentFromMyNotifications() {
        val list = Robolectric.buildActivity(CommentListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(rows, answer)
        // The row is the child of the RecyclerView whose texts include the shop's answer.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.texts().contains(answer) }
        row.findViewById<TextView>(R.id.replyLabel).performClick()

        // The reply screen is built from the intent the list asked for, so it works on the comment
        // it was started with.
        val reply = Robolectric.buildActivity(ReplayCommentActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Reply to Harbour Cafe", reply.title)
        // append keeps whatever text the field starts with. The stored content below comes out as
        // a Reply @Harbour Cafe: prefix followed by the typed words.
        reply.findViewById<EditText>(R.id.contentField).append("See you tomorrow")
        pass(100)
        reply.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
        waitFor { pass(100); reply.isFinishing }
        val sent = BackendServer.store.comments.values.last()
        assertEquals("Reply @Harbour Cafe: See you tomorrow", sent.content)
        // The new comment points at the shop's answer through replyDynamicCommentId.
        assertEquals(shopReplyId, sent.replyDynamicCommentId)
    }

    @Test
    fun theReportSheetComesBackAfterARotationAndReportsTheSameComment() {
        val screen = Robolectric.buildActivity(CommentListActivity::class.java).setup()
        // The sheet is shown as a fragment tagged report for the shop's reply under
        // DynamicComment. After recreate, it is found again by that tag in the new activity's
        // fragment manager.
        ReportCommentDialog("DynamicComment", shopReplyId).show(screen.get().supportFragmentManager, "report")
        pass(50)
        screen.recreate()
        val sheet = screen.get().supportFragmentManager.findFragmentByTag("report") as ReportCommentDialog
        val reasons = sheet.requireView().findViewById<ListView>(R.id.listView)
        waitFor { reasons.adapter.count > 0 }
        // Picks the reason at position 1, with id 1, and confirms. The report in the store must
        // name the same comment id as before the rotation.
        reasons.performItemClick(null, 1, 1)
        sheet.requireView().findViewById<Button>(R.id.doneButton).performClick()
        waitFor { BackendServer.store.reports.any { it["tableId"].asString == shopReplyId } }
    }
}
