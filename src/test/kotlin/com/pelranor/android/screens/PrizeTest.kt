/*
 * Tests the prize list and the claim flow against the stub backend, with coupons granted through
 * the backend operator. The first test checks a list row, its shop link and the claim dialog, then
 * marks the coupon used and expects the claim dialog to give way to a picked-up dialog. A separate
 * test feeds the list footer two load results directly. twoPages grants 21 prizes so the list
 * needs a second page. askForPageTwo scrolls to the end; the tests run it inside a block
 * synchronized on the backend store while they refresh the list or tear the screen down.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import com.pelranor.android.views
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dialog.GetPrizeDialog
import com.pelranor.android.dialog.PrizePickedDialog
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.User
import com.pelranor.android.prize.PrizeActivity
import com.pelranor.android.view.CustomLoadMoreView
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** My prizes, and claiming one at the shop with its QR code. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PrizeTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun claimAPrizeAndSeeItPickedOnceTheShopScansIt() {
        User.self = null
        BackendServer.operator.reset()
        val me = TestSupport.loginAs("13840000001")
        // The returned prize is kept so the same coupon can be marked used later.
        val prize = BackendServer.operator.grantCoupon(me.userId, "c1")

        val activity = Robolectric.buildActivity(PrizeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows load from the backend, so the coupon title is waited for before the screen is read.
        waitForText(list, "Free latte")
        assertTrue(activity.window.decorView.texts().containsAll(listOf("Prizes", "Harbour Cafe", "Get prize")))

        list.find<TextView> { it.text == "Visit shop" }.performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, shop.component!!.className)
        // The shop page is started with the merchant id as an extra.
        assertEquals("b1", shop.getStringExtra("merchantId"))

        list.find<TextView> { it.text == "Get prize" }.performClick()
        val claim = ShadowDialog.getLatestDialog()
        assertTrue(claim is GetPrizeDialog)
        // The pick-up address is matched as one text with no separator between its two parts.
        assertTrue(claim.window!!.decorView.texts().containsAll(listOf("Free latte", "Pick up at: 1 Riverside RoadShop 3")))

        // The shop scans the code; the open dialog notices on its next poll
        pass(2100)
        BackendServer.operator.markCouponUsed(prize)
        // Each check lets time pass so the dialog's next poll can run.
        waitFor { pass(500); ShadowDialog.getLatestDialog() is PrizePickedDialog }
        // The claim dialog must be dismissed once the picked-up dialog replaces it.
        assertFalse(claim.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("Picked up"))
    }

    @Test
    fun theListFooterHidesTheEmptyImageOnceAPageWithMoreToComeArrives() {
        // The footer view is built on its own, with no list around it.
        val footer = CustomLoadMoreView(App.self)
        footer.onLoadFinish(true, false)
        // Two load results in a row; after the second one, no image in the footer may remain
        // visible.
        footer.onLoadFinish(false, true)
        assertFalse(footer.views().any { it is ImageView && it.visibility == View.VISIBLE })
    }

    /** My prizes with 21 won: the oldest, an "Old mug", is alone on page 2. */
    private fun twoPages(): ActivityController<PrizeActivity> {
        User.self = null
        BackendServer.operator.reset()
        val me = TestSupport.loginAs("13840000001")
        // Granted before the 20 lattes, so in newest-first order it is last: 20 prizes on page 1
        // and this one on page 2.
        BackendServer.operator.grantCoupon(me.userId, BackendServer.operator.createCoupon("b1", "Old mug"))
        repeat(20) { BackendServer.operator.grantCoupon(me.userId, "c1") }
        // Returns only once page 1 is shown, so callers start from a loaded list.
        return Robolectric.buildActivity(PrizeActivity::class.java).setup().also { waitForText(it.get().window.decorView, "Free latte") }
    }

    /** Scrolls to the end, so page 2 is asked for; call it holding the store, so the answer waits. */
    private fun ActivityController<PrizeActivity>.askForPageTwo() {
        get().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollBy(0, 100_000)
        // The refresh indicator turning on is taken as the sign that the page 2 request is under
        // way.
        waitFor { pass(50); get().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing }
    }

    @Test
    fun pullingToRefreshWhilePageTwoLoadsKeepsTheNewestFirst() {
        val screen = twoPages()
        // Leaving the block releases the store, letting the held page 2 answer through.
        synchronized(BackendServer.store) { screen.askForPageTwo() }
        Thread.sleep(500) // page 2 has answered; the screen reads it after the pull
        val refresh = screen.get().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The user pulls the list down: the layout calls its refresh listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = screen.get().findViewById<RecyclerView>(R.id.recyclerView)
        // The refresh must finish with the newest prize present, even though the page 2 result
        // arrives late.
        waitFor { pass(50); !refresh.isRefreshing && list.texts().contains("Free latte") }
        list.scrollToPosition(0)
        pass(50)
        // After scrolling to the top, the first row must be a latte and not the old mug from page
        // 2.
        assertTrue(list.getChildAt(0).texts().contains("Free latte"))
    }

    @Test
    fun leavingWhileAPageLoadsWithAPrizeOpen() {
        val screen = twoPages()
        synchronized(BackendServer.store) {
            screen.askForPageTwo()
            // A claim dialog is opened while page 2 is still held, then the screen is destroyed
            // with both outstanding.
            screen.get().findViewById<RecyclerView>(R.id.recyclerView).find<TextView> { it.text == "Get prize" }.performClick()
            screen.pause().stop().destroy()
        }
        // The held answers now reach a screen that is gone
        TestSupport.settle()
        // With no assertion, the test passes as long as these settles run without an exception
        // from the destroyed screen.
        TestSupport.settle()
    }
}
