/*
 * Walks one booking through SpreadSetupActivity for event a1 against the stub backend, after
 * resetting its operator and signing in. Confirming with nothing picked must show a toast. The
 * test then taps the second day in the strip and its 10:00-12:00 chip, checks the cost label and
 * the summary, confirms in the SimpleActionDialog and waits for the screen to finish. The
 * backend's stored slots for a1 must then hold exactly that one start time.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.pass
import com.pelranor.android.texts
import android.content.Intent
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.merchant.SimpleActionDialog
import com.pelranor.android.model.User
import com.pelranor.android.spread.SpreadSetupActivity
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

/** Booking promotion slots for one of my events. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SpreadSetupTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun bookTomorrowsTenOClockSlot() {
        User.self = null
        BackendServer.operator.reset()
        TestSupport.loginAs("13900000001")
        val activity = Robolectric.buildActivity(SpreadSetupActivity::class.java,
            Intent(App.self, SpreadSetupActivity::class.java).putExtra("activityId", "a1")).setup().get()
        pass(300)
        activity.findViewById<TextView>(R.id.sureButton).performClick()
        assertEquals("Please pick at least one new slot", ShadowToast.getTextOfLatestToast())

        // Tomorrow in the day strip, then its 10:00-12:00 chip
        val days = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the strip holds at least two days, since the item at index 1 is tapped next.
        waitFor { pass(20); days.childCount > 1 }
        days.getChildAt(1).performClick()
        val chips = activity.findViewById<FlexboxLayout>(R.id.allTimeContainer)
        val ten = chips.find<CheckedTextView> { it.text == "10:00-12:00" }
        // The chip is found before it can be used, so the tap waits until it is enabled.
        waitFor { pass(20); ten.isEnabled }
        ten.performClick()
        assertTrue(ten.isChecked)
        assertEquals("Cost: 20 points", activity.findViewById<TextView>(R.id.scoreLabel).text)
        assertTrue(activity.findViewById<LinearLayout>(R.id.dayTimeItemContainer).texts().contains("10:00-12:00"))

        activity.findViewById<TextView>(R.id.sureButton).performClick()
        TestSupport.idleMain()
        // idleMain runs the queued main-looper work so the dialog fragment is attached; single()
        // fails unless exactly one SimpleActionDialog is shown.
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<SimpleActionDialog>().single().requireView()
        assertTrue(confirm.texts().contains("Spend 20 points on these slots?"))
        confirm.find<TextView> { it.text == "Confirm" }.performClick()
        waitFor { activity.isFinishing }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time
        // Formats tomorrow as a bare date, appends 10:00 and parses the result back, giving
        // tomorrow's 10:00 in the default time zone as epoch milliseconds, which is the start the
        // backend should store.
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(SimpleDateFormat("yyyy-MM-dd").format(tomorrow) + " 10:00")!!.time
        assertEquals(listOf(start), BackendServer.store.slots.filter { it.activitiesId == "a1" }.map { it.start })
    }
}
