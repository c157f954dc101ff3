/*
 * Walks the merchant application form against the stub backend. It builds on MerchTest's helpers
 * for signing in, SMS codes, map picks and reading the server's stored businesses. Each test waits
 * until the form shows its merchant type before editing fields. It then submits, waits for the
 * activity to finish and reads the stored business to check what was sent.
 */
package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import com.pelranor.android.pass
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu

/** Applying to join as a merchant: a new application, and a rejected one resubmitted then under review. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ApplyJoinTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Sends a lone ACTION_UP at (1, 1). On storeAddressField this leads to the map pick, and on
     * merchantSubTypeField to a popup menu.
     */
    private fun View.tapUp() = dispatchTouchEvent(
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))

    private fun ApplyJoinActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun newApplicationWithCodePhotosTypeAndMapAddress() {
        val me = freshAs("13840000031")!!
        val apply = start(ApplyJoinActivity::class.java)
        // Waits until the type field reads Food before typing anything into the form.
        waitFor { pass(20); apply.field(R.id.merchantTypeField).text.toString() == "Food" }

        apply.field(R.id.storeNameField).setText("Corner Bakery")
        apply.field(R.id.storeAddressField).tapUp()
        pickOnMap(apply, "天河区")
        apply.field(R.id.storeDetailAddressField).setText("Unit 2")
        apply.field(R.id.merchantMobileField).setText(me.mobile)
        smsCode(apply.findViewById(R.id.getSmsCode), me.mobile!!, apply.field(R.id.validationCodeField))
        apply.field(R.id.merchantSubTypeField).tapUp()
        // Picks the second item of the latest popup by calling its click listener directly; item 1
        // is expected to be Restaurant.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(1)) }
        assertEquals("Restaurant", apply.field(R.id.merchantSubTypeField).text.toString())
        apply.findViewById<View>(R.id.storeFrontImageView).performClick()
        pickInGallery(apply, galleryFile("front.png").name)
        apply.findViewById<View>(R.id.storeInsideImageView).performClick()
        pickInGallery(apply, galleryFile("inside.png").name)
        // Submitting waits until both images' compressPath begins with http, the test's sign that
        // both uploads are done.
        waitFor { pass(20); apply.insideImage?.compressPath?.startsWith("http") == true && apply.frontImage?.compressPath?.startsWith("http") == true }

        apply.findViewById<View>(R.id.doneButton).performClick()
        waitFor { pass(20); apply.isFinishing }
        val shop = synced { biz.values.first { it.ownerId == me.userId } }
        // city and tagId were never typed in by the test, yet they must be 广州市 and t12.
        assertEquals(listOf("Corner Bakery", "天河区", "Unit 2", "广州市", "t12"), listOf(shop.name, shop.address, shop.detailedAddress, shop.city, shop.tagId))
        // A newly submitted application is expected to have auditStatus 0.
        assertEquals(0, shop.auditStatus)
        // The first outside image URL must equal the uploaded front image's path.
        assertEquals(apply.frontImage!!.compressPath, shop.outsideEnvs[0].asJsonObject["url"].asString)
    }

    /** A rejected shop reopens with its own type and sub-type (not the first ones), resubmits, then reads as under review. */
    @Test
    fun rejectedApplicationResubmittedThenUnderReview() {
        freshAs(null)
        BackendServer.operator.rejectBusiness("b2")
        TestSupport.loginAs("13900000002")
        // With the edit extra the form loads the existing rejected application for b2 instead of a
        // blank one.
        val apply = start(ApplyJoinActivity::class.java, Intent(App.self, ApplyJoinActivity::class.java).putExtra("edit", true))
        waitFor { pass(20); apply.field(R.id.merchantTypeField).text.toString() == "Leisure" }
        assertEquals("Cinema", apply.field(R.id.merchantSubTypeField).text.toString())
        assertEquals("Star Cinema", apply.field(R.id.storeNameField).text.toString())

        apply.field(R.id.storeNameField).setText("Star Cinema Plus")
        smsCode(apply.findViewById(R.id.getSmsCode), "13900000002", apply.field(R.id.validationCodeField))
        apply.findViewById<View>(R.id.doneButton).performClick()
        waitFor { pass(20); apply.isFinishing }
        val shop = synced { biz["b2"]!! }
        // Only the name was changed. Tag t21 and the city must survive the resubmission, and
        // auditStatus is back to 0.
        assertEquals(listOf("Star Cinema Plus", "t21", "广州市"), listOf(shop.name, shop.tagId, shop.city))
        assertEquals(0, shop.auditStatus)

        TestSupport.loginAs("13900000002")
        // Reopened without the edit extra, the pending application is shown with a disabled Under
        // review button and no validation code section.
        val review = start(ApplyJoinActivity::class.java)
        waitFor { pass(20); review.field(R.id.merchantTypeField).text.toString() == "Leisure" }
        assertEquals("Cinema", review.field(R.id.merchantSubTypeField).text.toString())
        val done = review.findViewById<Button>(R.id.doneButton)
        assertEquals("Under review", done.text.toString())
        assertFalse(done.isEnabled)
        assertFalse(review.findViewById<View>(R.id.validationCodeLayout).isShown)
    }
}
