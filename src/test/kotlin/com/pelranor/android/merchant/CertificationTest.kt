/*
 * Follows an owner from JoinSuccessActivity into the two-fragment MerchantAuthenticateActivity.
 * The test fills step one, checks the summary shown in step two, submits, and then reads the
 * certification the stub backend stored. Fragments are found by type through
 * supportFragmentManager and their views through requireView, so each step must be attached when
 * it is looked up. The second half rejects the certification and reopens the form after a
 * recreate, to check what is kept and what is uploaded again.
 */
package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import com.pelranor.android.TestSupport
import com.pelranor.android.pass
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelranor.android.R
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.authenticate.MerchantAuthenticateActivity
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** From the join result screen to a certification sent in two steps. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CertificationTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun ownerCertifiesTheShopInTwoSteps() {
        freshAs(SHOP)
        val joined = start(JoinSuccessActivity::class.java)
        assertTrue(joined.findViewById<View>(R.id.goCertificationLayout).isShown)
        joined.findViewById<View>(R.id.goCertificationLabel).performClick()
        val auth = started(joined, MerchantAuthenticateActivity::class.java)
        val step1 = auth.supportFragmentManager.fragments.first { it is MerchantAuthenticateActivity.FirstStepFragment }.requireView()
        fun field(id: Int, text: String) = step1.findViewById<EditText>(id).setText(text)

        // Each image view opens the gallery, and pickInGallery answers it with a file prepared by
        // galleryFile.
        step1.findViewById<View>(R.id.businessCardView).performClick()
        pickInGallery(auth, galleryFile("licence.png").name)
        step1.findViewById<View>(R.id.idCardView).performClick()
        pickInGallery(auth, galleryFile("idcard.png").name)
        field(R.id.businessNameField, "Harbour Cafe Ltd")
        field(R.id.legalNameField, "Li Lei")
        field(R.id.legalMobileField, SHOP)
        smsCode(step1.findViewById(R.id.sendSmsCodeButton), SHOP, step1.findViewById(R.id.smsCodeField))
        field(R.id.businessAddressField, "1 Riverside Road")
        field(R.id.businessNumberField, "91440100")
        // An ACTION_UP on the start date field opens a DatePickerDialog. Accepting it keeps the
        // dialog's preset date, which the test expects to be today.
        step1.findViewById<View>(R.id.businessStartDateField).dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(50)
        // today uses the yyyy-MM-dd pattern so it can be matched against step two's date range
        // label.
        val today = DateFormat.format("yyyy-MM-dd", Date()).toString()

        step1.findViewById<View>(R.id.nextStepButton).performClick()
        pass(50)
        val step2 = auth.supportFragmentManager.fragments.first { it is MerchantAuthenticateActivity.SecondFragment }.requireView()
        assertTrue(step2.isShown)
        assertEquals("Li Lei", step2.findViewById<TextView>(R.id.legalNameLabel).text.toString())
        // With only a start date set, the range is expected to end in Long-term.
        assertEquals("$today — Long-term", step2.findViewById<TextView>(R.id.businessDateRangeLabel).text.toString())
        step2.findViewById<View>(R.id.submitButton).performClick()

        waitFor { pass(20); auth.isFinishing }
        // auditStatus 0 marks a fresh submission, and legalPerson must already be an uploaded http
        // URL.
        val sent = synced { biz[SHOP_ID]!!.certification!! }
        assertEquals(0, sent["auditStatus"].asInt)
        assertEquals("Harbour Cafe Ltd", sent["name"].asString)
        assertTrue(sent["legalPerson"].asString.startsWith("http"))

        // Rejected, the form comes back prefilled, also after a rotation; a new licence alone is uploaded
        BackendServer.operator.rejectCertification(SHOP_ID)
        TestSupport.loginAs(SHOP)
        val again = Robolectric.buildActivity(MerchantAuthenticateActivity::class.java).setup().recreate().get().also { pass(50) }
        // single() fails if recreation left two FirstStepFragment instances attached.
        val form = again.supportFragmentManager.fragments.single { it is MerchantAuthenticateActivity.FirstStepFragment }.requireView()
        form.findViewById<View>(R.id.businessCardView).performClick()
        pickInGallery(again, galleryFile("licence2.png").name)
        // Only the licence image and the SMS code are redone; the other fields are expected to
        // keep their prefilled values.
        smsCode(form.findViewById(R.id.sendSmsCodeButton), SHOP, form.findViewById(R.id.smsCodeField))
        form.findViewById<View>(R.id.nextStepButton).performClick()
        pass(50)
        again.supportFragmentManager.fragments.first { it is MerchantAuthenticateActivity.SecondFragment }.requireView()
            .findViewById<View>(R.id.submitButton).performClick()
        waitFor { pass(20); again.isFinishing }
        val resent = synced { biz[SHOP_ID]!!.certification!! }
        // An equal legalPerson value and a different businessLicense URL are how the test tells a
        // kept upload from a new one.
        assertEquals(sent["legalPerson"], resent["legalPerson"])
        assertTrue(resent["businessLicense"].asString.let { it.startsWith("http") && it != sent["businessLicense"].asString })
    }
}
