/*
 * Walks the owner through the shop-editing screens: shop info reached from the settings screen,
 * service tags, and wallpaper. Each screen is brought up with started, which also checks which
 * screen the previous one asked for. Edits are saved through the toolbar's first action view,
 * after which the test waits for the screen to finish and reads the stored shop under the store
 * lock. Fields that open pickers are hit with a raw touch event through tap, and the map pick and
 * the SMS code are handled by pickOnMap and smsCode.
 */
package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.TestSupport
import com.pelranor.android.pass
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.android.R
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.model.User
import com.pelranor.android.view.ServiceTagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** The owner edits the shop: info (from the settings screen), service tags and wallpaper. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ShopEditTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Sends a single MotionEvent at (1, 1) with the given action, ACTION_UP by default, so that
     * touch listeners on the view see it; performClick would skip them.
     */
    private fun View.tap(action: Int = MotionEvent.ACTION_UP) = dispatchTouchEvent(
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    /**
     * Save is the action view of the toolbar's first menu item, clicked directly.
     */
    private fun Activity.save() = findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()

    @Test
    fun ownerEditsMobileAddressAndOpeningHours() {
        freshAs(SHOP)
        val settings = start(MerchantSettingsActivity::class.java)
        settings.findViewById<View>(R.id.editInfoView).performClick()
        val edit = started(settings, EditMerchantInfoActivity::class.java)
        // The form opens already filled with the seed shop's detailed address.
        assertEquals("Shop 3", edit.findViewById<EditText>(R.id.detailsAddressField).text.toString())

        // The tap opens a TimePickerDialog. The time is set on it and confirmed, and the field
        // shows it zero-padded as 09:30.
        edit.findViewById<View>(R.id.openTimeField).tap()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("09:30", edit.findViewById<EditText>(R.id.openTimeField).text.toString())

        edit.findViewById<View>(R.id.addressField).tap()
        // The name of the picked place becomes the text of the address field.
        pickOnMap(edit, "天河区")
        assertEquals("天河区", edit.findViewById<EditText>(R.id.addressField).text.toString())

        edit.findViewById<EditText>(R.id.detailsAddressField).setText("Shop 5")
        edit.findViewById<EditText>(R.id.mobileField).setText("13900000099")
        // Entering a new mobile reveals the SMS code row, which then needs a code sent to that
        // number before saving.
        assertTrue(edit.findViewById<View>(R.id.validationCodeLayout).isShown)
        smsCode(edit.findViewById(R.id.getSmsCodeButton), "13900000099", edit.findViewById(R.id.validationCodeField))
        edit.save()

        waitFor { pass(20); edit.isFinishing }
        // The opening time is written straight onto the stored shop record.
        val shop = synced { biz[SHOP_ID]!! }
        assertEquals("09:30", shop.startTime)
        // A new mobile or address waits for review; the opening hours apply at once.
        val pending = synced { shop.pending!! }
        assertEquals("13900000099", pending["mobile"].asString)
        assertEquals("天河区", pending["address"].asString)
        assertEquals("Shop 5", pending["detailedAddress"].asString)
        // The longitude comes from the map pick and is compared to within 0.001.
        assertEquals(113.3612, pending["longitude"].asDouble, 0.001)
    }

    @Test
    fun userWithoutAShopLeavesTheInfoScreen() {
        freshAs("13840000001")
        val edit = start(EditMerchantInfoActivity::class.java)
        // For a user with no shop, no dialog is showing after pass(500), and pressing back
        // finishes the screen.
        pass(500)
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        edit.onBackPressed()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun ownerAddsServiceTagsUpToSix() {
        freshAs(SHOP)
        val settings = start(MerchantSettingsActivity::class.java)
        settings.findViewById<View>(R.id.tagsView).performClick()
        val tags = started(settings, EditMerchantTagsActivity::class.java)
        val container = tags.findViewById<FlexboxLayout>(R.id.container)
        // The seed shop has two tags, and the trailing empty tag view is where the next one is
        // typed.
        assertEquals(listOf("Wi-Fi", "Takeaway", ""), (0 until container.childCount).map { (container.getChildAt(it) as ServiceTagView).getText() })

        // Each name is typed into the last tag view, and then an ACTION_DOWN on the container adds
        // it. The child count runs 3, 4, 5, 6, 6: after the sixth tag, no new empty view is added.
        for (name in listOf("Parking", "Pets", "Wine", "Cards")) {
            ((container.getChildAt(container.childCount - 1) as ServiceTagView).getChildAt(0) as EditText).setText(name)
            container.tap(MotionEvent.ACTION_DOWN)
        }
        assertEquals(6, container.childCount)
        tags.save()

        waitFor { pass(20); tags.isFinishing }
        assertEquals(listOf("Wi-Fi", "Takeaway", "Parking", "Pets", "Wine", "Cards"), synced { biz[SHOP_ID]!!.serviceTags })
        // The cached shop info on User.self must also end up with six tags, not just the server.
        waitFor { User.self!!.businessInfo!!.serviceTags!!.size == 6 }
    }

    @Test
    fun ownerChangesTheWallpaper() {
        freshAs(SHOP)
        val change = start(ChangeWallPaperActivity::class.java)
        change.findViewById<View>(R.id.changeWallpaperButton).performClick()
        val setup = started(change, SetupWallPaperActivity::class.java)
        val list = setup.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Four wallpapers are offered. Tapping the first one finishes the screen and stores its
        // url both in the backend and in User.self's cached shop info.
        waitFor { pass(20); list.childCount == 4 }

        list.getChildAt(0).performClick()
        waitFor { pass(20); setup.isFinishing }
        val url = synced { biz[SHOP_ID]!!.background!! }
        assertTrue(url.endsWith("c8d6e5.png"))
        assertEquals(url, User.self!!.businessInfo!!.background)
    }
}
