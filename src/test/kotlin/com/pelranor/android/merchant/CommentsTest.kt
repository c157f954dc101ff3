/*
 * Tests the comment screens of one moment against the stub backend. The @Before setup publishes a
 * moment as the shop, adds a fan's top comment and the shop's reply under it, and records momentId
 * and topId. It ends signed in as a second fan. openAll opens AllCommentActivity once the top
 * comment shows, and row finds a comment's row from its text. publish posts through the content
 * field and waits for both the server record and the cleared field.
 */
package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.started
import com.pelranor.android.textView
import com.pelranor.android.call
import com.pelranor.android.pass
import com.pelranor.android.waitForText
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dialog.ReportCommentDialog
import com.pelranor.android.model.Comment
import com.pelranor.android.model.Moment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** All comments on a moment (comment, reply, report) and one comment's reply thread. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CommentsTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Both ids are set anew before every test and link what the screens show to the records read
     * through synced.
     */
    private lateinit var momentId: String
    private lateinit var topId: String

    /** The shop posts a moment, a fan comments, the shop answers; then another fan is signed in. */
    @Before
    fun conversation() {
        freshAs(SHOP)
        call<JsonNull> { Moment.publish(JsonObject().apply { addProperty("content", "New roast today") }, it) }
        // Each id is taken from the last server record right after its post, so the order matters:
        // reading topId after the shop's reply would pick up the reply instead.
        momentId = synced { moments.values.last().dynamicId }
        TestSupport.loginAs("13840000021")
        call<JsonNull> { Comment.reply("Looks great", momentId, null, it) }
        topId = synced { comments.values.last().dynamicCommentId }
        TestSupport.loginAs(SHOP)
        // Passing topId makes this a reply under the top comment rather than a new top comment.
        call<JsonNull> { Comment.reply("Thanks, come by", momentId, topId, it) }
        TestSupport.loginAs("13840000022")
    }

    private fun openAll() = start(AllCommentActivity::class.java,
        Intent(App.self, AllCommentActivity::class.java).putExtra("momentId", momentId))
        .also { waitForText(it.findViewById(R.id.recyclerView), "Looks great") }

    /**
     * Assumes the text view sits two levels below the row root; a layout with different nesting
     * would return the wrong view.
     */
    private fun View.row(text: String): View = textView(text).parent.parent as View

    private fun publish(screen: android.app.Activity, text: String) {
        // append, not setText, keeps any @name prefix that a reply button already put in the
        // field.
        screen.findViewById<EditText>(R.id.contentField).append(text)
        screen.findViewById<View>(R.id.publishButton).performClick()
        // The server has it before the screen hears back, and the answer clears the field
        waitFor { synced { comments.values.last().content.endsWith(text) } && screen.findViewById<EditText>(R.id.contentField).text.isEmpty() }
        pass(1100)
    }

    @Test
    fun commentReplyAndReportOnAllComments() {
        val screen = openAll()
        val list = screen.findViewById<View>(R.id.recyclerView)

        publish(screen, "Me too")
        // A comment published with nothing tapped is top-level, so its replyDynamicCommentId is
        // null.
        assertNull(synced { comments.values.last().replyDynamicCommentId })
        waitForText(list, "Me too")

        list.row("Looks great").findViewById<View>(R.id.replyCommentBtn).performClick()
        // The reply button prefills "@", the top commenter's nickname and ": ". publish appends to
        // that prefix, which is why its wait uses endsWith.
        assertEquals("@${synced { users.values.first { it.mobile == "13840000021" }.nickName }}: ",
            screen.findViewById<EditText>(R.id.contentField).text.toString())
        publish(screen, "agreed")
        assertEquals(topId, synced { comments.values.last().replyDynamicCommentId })
        // Two replies now sit under the top comment, the shop's and agreed, shown collapsed as 2
        // more replies.
        waitForText(list, "2 more replies")

        list.row("Looks great").findViewById<View>(R.id.reportBtn).performClick()
        pass(50)
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<ReportCommentDialog>().first()
        val reasons = dialog.requireView().findViewById<ListView>(R.id.listView)
        // Four reasons must be listed before one is chosen. Done with no reason chosen only shows
        // a toast, and position 1 is then expected to be Offensive content.
        waitFor { reasons.adapter.count == 4 }
        dialog.requireView().findViewById<Button>(R.id.doneButton).performClick()
        assertEquals("Please choose a reason", ShadowToast.getTextOfLatestToast())
        reasons.performItemClick(null, 1, 1)
        dialog.requireView().findViewById<Button>(R.id.doneButton).performClick()
        // The report must target the DynamicComment table with the top comment's id.
        waitFor { synced { reports.any { it["table"].asString == "DynamicComment" && it["tableId"].asString == topId } } }
        assertEquals("Offensive content", synced { reports.last()["type"].asString })
    }

    @Test
    fun replyInACommentsThread() {
        val all = openAll()
        all.findViewById<View>(R.id.recyclerView).row("Looks great").findViewById<View>(R.id.moreLabel).performClick()
        val thread = started(all, ReplyCommentActivity::class.java)
        val list = thread.findViewById<View>(R.id.recyclerView)
        waitForText(list, "Thanks, come by")
        // The thread header counts the replies under the top comment: 1 from setup, and 2 after
        // this test's reply.
        waitForText(thread.window.decorView, "1 comments")

        publish(thread, "Count me in")
        assertEquals(topId, synced { comments.values.last().replyDynamicCommentId })
        waitForText(list, "Count me in")
        waitForText(thread.window.decorView, "2 comments")

        // A reply to a reply; the next one, with nothing tapped, goes to the top comment again
        list.row("Count me in").findViewById<View>(R.id.replyCommentBtn).performClick()
        publish(thread, "sure")
        assertEquals(synced { comments.values.first { it.content == "Count me in" }.dynamicCommentId }, synced { comments.values.last().replyDynamicCommentId })
        publish(thread, "See you")
        assertEquals(topId, synced { comments.values.last().replyDynamicCommentId })
    }

    /**
     * Setup already put one reply under the top comment, so 16 more make 17: a first page of 15,
     * then 2 more. The screen is set 800dp tall.
     */
    @Test @Config(qualifiers = "h800dp")
    fun threadLoadsEachPageOnceAndOutlivesARotation() {
        repeat(16) { n -> call<JsonNull> { Comment.reply("Reply $n", momentId, topId, it) } }
        val all = openAll()
        all.findViewById<View>(R.id.recyclerView).row("Looks great").findViewById<View>(R.id.moreLabel).performClick()
        val thread = Robolectric.buildActivity(ReplyCommentActivity::class.java, all.started()).setup()
        val list = thread.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { thread.get().comments.size == 15 }
        list.scrollToPosition(14)
        pass(100)
        // Scrolling stops near the end twice before the next page arrives
        repeat(2) { list.smoothScrollBy(0, -1); list.stopScroll() }
        waitFor { pass(20); thread.get().comments.size >= 17 }
        pass(500)
        // After the extra wait the count must be exactly 17, so the second page was appended once
        // despite two requests.
        assertEquals(17, thread.get().comments.size)

        val turned = thread.recreate().get()
        // After recreation the thread starts again from its first page of 15.
        waitFor { turned.comments.size == 15 }
    }
}
