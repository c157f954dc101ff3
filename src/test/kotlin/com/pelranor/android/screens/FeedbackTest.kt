/*
 * Exercises the feedback form against the stub backend. Each test starts signed in with a freshly
 * built activity, fills the content field, may attach gallery media, and submits through send.
 * send requires the screen to finish and the feedback list of the backend to grow by exactly one.
 * The tests cover the length check and character counter, a server rejection followed by a
 * resubmission, and a video that displaces other picked media and is sent with a cover URL instead
 * of an image array.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import com.pelranor.android.texts
import android.widget.EditText
import android.widget.TextView
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.feedback.FeedbackActivity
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
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** Feedback with text and a picture or a video. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FeedbackTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Rebuilt before every test by open, so no screen state carries over between tests.
     */
    private lateinit var activity: FeedbackActivity
    /**
     * Long enough to clear the ten-character minimum that the first test triggers.
     */
    private val text = "The map is great, please add dark mode"

    @Before
    fun open() {
        // Cleared before logging in so the session in each test belongs to this mobile.
        User.self = null
        TestSupport.loginAs("13860000001")
        activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
    }

    private fun send() {
        // Counting before the tap keeps the check valid whatever earlier tests left in the shared
        // store; for example, 3 stored before must become 4.
        val before = BackendServer.store.feedbacks.size
        activity.findViewById<TextView>(R.id.doneButton).performClick()
        // The activity finishing is the sign that the post went through.
        waitFor { activity.isFinishing }
        assertEquals(before + 1, BackendServer.store.feedbacks.size)
    }

    @Test
    fun sendFeedbackWithAPicture() {
        val content = activity.findViewById<EditText>(R.id.contentField)
        content.setText("Too short")
        // "Too short" has 9 characters, so the counter reads 9 out of the 500 maximum.
        assertEquals("9/500", activity.findViewById<TextView>(R.id.charCounterLabel).text)
        // The length check is local, so the toast is read right away without waiting.
        activity.findViewById<TextView>(R.id.doneButton).performClick()
        assertEquals("Please write at least 10 characters", ShadowToast.getTextOfLatestToast())

        content.setText(text)
        galleryFile("screen.png")
        activity.window.decorView.find<TextView> { it.text == "+ Add" }.performClick()
        pickInGallery(activity, "screen.png")
        send()
        val sent = BackendServer.store.feedbacks.last()
        assertEquals(text, sent.get("content").asString)
        // The first image entry must point at an uploaded file, whose URL contains /oss/.
        assertTrue(sent.getAsJsonArray("image")[0].asJsonObject.get("url").asString.contains("/oss/"))
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRetryAfterAFailedPostSendsTheEditedText() {
        val content = activity.findViewById<EditText>(R.id.contentField)
        // Ten spaces get past the local length toast and reach the server, so the test waits for
        // the server's own error text.
        content.setText("          ")
        activity.findViewById<TextView>(R.id.doneButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "content is required" }
        // The text is changed after the failure to prove that the retry sends the current text and
        // not the first attempt's.
        content.setText(text)
        send()
        assertEquals(text, BackendServer.store.feedbacks.last().get("content").asString)
    }

    @Test
    fun aVideoIsSentAloneWithItsCover() {
        activity.findViewById<EditText>(R.id.contentField).setText(text)
        galleryFile("shop.png")
        // A picture and a video are picked together in one pick.
        galleryFile("clip.mp4")
        activity.window.decorView.find<TextView> { it.text == "+ Add" }.performClick()
        pickInGallery(activity, "shop.png", "clip.mp4")
        // Only the video is kept, and no more media can be added
        assertFalse(activity.window.decorView.texts().contains("+ Add"))
        send()
        // single() requires exactly one video entry, with both its file and its cover uploaded.
        val video = BackendServer.store.feedbacks.last().getAsJsonArray("video").single().asJsonObject
        assertTrue(video.get("videoUrl").asString.contains("/oss/"))
        assertTrue(video.get("coverUrl").asString.contains("/oss/"))
        // The picture picked alongside the video is not sent at all.
        assertFalse(BackendServer.store.feedbacks.last().has("image"))
    }
}
