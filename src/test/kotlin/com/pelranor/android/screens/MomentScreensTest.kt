/*
 * Tests the publish sheet, the moment publishing page and the list of the user's own moments. Each
 * test signs in as the shop account after the backend operator state is reset. openPublishDialog
 * hosts a PublishDialog in a MineMomentActivity and returns it once the fragment manager holds it.
 * The publishing checks cover empty text, trimmed text with an uploaded PNG, a retry after the
 * backend rejects the unapproved business, and the draft prompt on back; in the retry the edited
 * text and both pictures must be sent. Deletion seeds two moments through the model API and
 * removes one through the confirmation sheet.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import com.pelranor.android.call
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dialog.PublishDialog
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User
import com.pelranor.android.moments.MineMomentActivity
import com.pelranor.android.moments.PublishMomentActivity
import com.pelranor.android.webbrowser.WebViewActivity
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
import org.robolectric.shadows.ShadowToast

/** Choosing what to publish, publishing a moment with a picture, deleting one of my moments. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MomentScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Mobile of the shop account that every test here logs in with.
     */
    private val shop = "13900000001"

    @Before
    fun shopSignedIn() {
        User.self = null
        // Resetting the operator undoes approval changes made by other tests, such as the
        // rejection in the retry test.
        BackendServer.operator.reset()
        TestSupport.loginAs(shop)
    }

    private fun openPublishDialog(): PublishDialog {
        val host = Robolectric.buildActivity(MineMomentActivity::class.java).setup().get()
        // The tag is how the lookup below finds the dialog after the main looper has run the
        // commit.
        PublishDialog().show(host.supportFragmentManager, "publish")
        TestSupport.idleMain()
        // The cast fails the test if the tag is bound to any other fragment.
        return host.supportFragmentManager.findFragmentByTag("publish") as PublishDialog
    }

    @Test
    fun thePublishSheetOffersMomentsAndTheFinishedEventTypes() {
        val dialog = openPublishDialog()
        val features = dialog.requireView().findViewById<FlexboxLayout>(R.id.featureContainer)
        // The sheet fills the container after it opens, so the child count is waited for before
        // the labels are read.
        waitFor { features.childCount == 4 }
        assertEquals(listOf("Moment", "Vote", "Lucky draw", "Contest", "Soon"), features.texts())
        // The unfinished type does nothing; a finished one opens its publish page
        features.getChildAt(3).performClick()
        assertEquals(null, shadowOf(dialog.requireActivity()).nextStartedActivity)
        // Child 1 is the vote entry, which must start the web page whose URL ends with the vote
        // path.
        features.getChildAt(1).performClick()
        val page = shadowOf(dialog.requireActivity()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra(WebViewActivity.EXTRA_URL)!!.endsWith("/h5/page/publish-vote"))
    }

    @Test
    fun publishAMomentWithAPicture() {
        val dialog = openPublishDialog()
        val host = dialog.requireActivity()
        dialog.requireView().findViewById<TextView>(R.id.momentView).performClick()
        // The page is built from the intent the sheet started, so any extras it carries reach the
        // activity.
        val publish = Robolectric.buildActivity(PublishMomentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        pass(100)
        val toolbar = publish.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.getItem(0).actionView!!.performClick()
        // Saving with no text only shows a toast, which is read without waiting.
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast())

        // Surrounding spaces check that the stored content is trimmed.
        publish.findViewById<EditText>(R.id.contentField).setText("  Fresh beans from Yunnan  ")
        galleryFile("beans.png")
        publish.window.decorView.find<TextView> { it.text == "+ Add" }.performClick()
        pickInGallery(publish, "beans.png")
        toolbar.menu.getItem(0).actionView!!.performClick()
        // The success notice shows for 2 s, then the screen closes
        waitFor { pass(100); publish.isFinishing }
        val moment = BackendServer.store.moments.values.single()
        assertEquals("Fresh beans from Yunnan", moment.content)
        // The image URL ends with the upload key, and the first field of the stored upload is its
        // MIME type.
        assertEquals("image/png", BackendServer.store.uploads[moment.image!![0].asJsonObject.get("url").asString.substringAfterLast('/')]!!.first)
    }

    /** Publishing fails while the shop is not approved; once it is, the user edits the moment and saves again. */
    @Test
    fun aRetryAfterAFailedPublishSendsTheEditedTextAndPictures() {
        val publish = Robolectric.buildActivity(PublishMomentActivity::class.java).setup().get()
        pass(100)
        val content = publish.findViewById<EditText>(R.id.contentField)
        // Each call registers a gallery file, taps the add tile and picks that file, attaching one
        // picture per call.
        val add = { name: String -> galleryFile(name); publish.window.decorView.find<TextView> { it.text == "+ Add" }.performClick(); pickInGallery(publish, name) }
        content.setText("New menu")
        add("menu.png")
        // Rejecting the business makes the first save fail with the approval message.
        BackendServer.operator.rejectBusiness("b1")
        publish.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Your merchant is not approved yet" }

        BackendServer.operator.approveBusiness("b1")
        content.setText("New menu from Monday")
        // A second picture is added after the failure, so the retry must keep the earlier upload
        // and send the edited text.
        add("cakes.png")
        publish.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
        waitFor { pass(100); publish.isFinishing }
        val moment = BackendServer.store.moments.values.single()
        assertEquals("New menu from Monday", moment.content)
        // Two images: one picked before the failure and one after it.
        assertEquals(2, moment.image!!.size())
    }

    @Test
    fun leavingWithADraftOffersToPublishIt() {
        val publish = Robolectric.buildActivity(PublishMomentActivity::class.java).setup().get()
        publish.findViewById<EditText>(R.id.contentField).setText("Closed on Monday")
        // Backing out with text in the field brings up the save prompt instead of closing the
        // screen.
        publish.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("Save the changes before leaving?", confirm.findViewById<TextView>(R.id.infoLabel).text)
        // The positive choice publishes the draft, after which the screen closes.
        confirm.findViewById<TextView>(R.id.positiveLabel).performClick()
        waitFor { pass(100); publish.isFinishing }
        assertEquals("Closed on Monday", BackendServer.store.moments.values.single().content)
    }

    @Test
    fun deleteOneOfMyMoments() {
        // Two moments are published directly, so the list has one to delete and one that must
        // remain.
        listOf("Morning", "Evening").forEach { text ->
            call<JsonNull> { Moment.publish(JsonObject().apply { addProperty("content", text) }, it) }
        }
        val activity = Robolectric.buildActivity(MineMomentActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(list, "Morning")
        // The row is found by its text, so the test does not rely on the order of the two moments.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.texts().contains("Morning") }
        row.findViewById<TextView>(R.id.deleteButton).performClick()
        TestSupport.idleMain()
        // The confirmation sheet is taken to be the last fragment added after the delete tap.
        val sheet = activity.supportFragmentManager.fragments.last().requireView()
        assertTrue(sheet.texts().contains("Delete this moment?"))
        sheet.find<TextView> { it.text == "Delete" }.performClick()
        // The store is checked first, then the list is waited on separately, since it updates
        // after the backend does.
        waitFor { BackendServer.store.moments.values.none { it.content == "Morning" } }
        waitFor { pass(20); !list.texts().contains("Morning") }
        assertTrue(list.texts().contains("Evening"))
        assertFalse(BackendServer.store.moments.values.any { it.content == "Morning" })
    }
}
