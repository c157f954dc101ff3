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
        val prize = BackendServer.operator.grantCoupon(me.userId, "c1")

        val activity = Robolectric.buildActivity(PrizeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(list, "Free latte")
        assertTrue(activity.window.decorView.texts().containsAll(listOf("Prizes", "Harbour Cafe", "Get prize")))

        list.find<TextView> { it.text == "Visit shop" }.performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, shop.component!!.className)
        assertEquals("b1", shop.getStringExtra("merchantId"))

        list.find<TextView> { it.text == "Get prize" }.performClick()
        val claim = ShadowDialog.getLatestDialog()
        assertTrue(claim is GetPrizeDialog)
        assertTrue(claim.window!!.decorView.texts().containsAll(listOf("Free latte", "Pick up at: 1 Riverside RoadShop 3")))

        // The shop scans the code; the open dialog notices on its next poll
        pass(2100)
        BackendServer.operator.markCouponUsed(prize)
        waitFor { pass(500); ShadowDialog.getLatestDialog() is PrizePickedDialog }
        assertFalse(claim.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains("Picked up"))
    }

    @Test
    fun theListFooterHidesTheEmptyImageOnceAPageWithMoreToComeArrives() {
        val footer = CustomLoadMoreView(App.self)
        footer.onLoadFinish(true, false)
        footer.onLoadFinish(false, true)
        assertFalse(footer.views().any { it is ImageView && it.visibility == View.VISIBLE })
    }
}
