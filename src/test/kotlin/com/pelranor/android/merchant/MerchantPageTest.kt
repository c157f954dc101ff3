/*
 * Opens the seed shop's MerchantActivity through openShop, first as a logged-in visitor and then
 * as its owner, and checks what each of them can reach. Follow changes are checked in the backend
 * store through synced. Actions that leave the page are checked by reading the next started intent
 * off the Robolectric shadow, so the target screen is never launched. The header test steps the
 * paused main looper one task at a time. The last test builds the activity itself so that it can
 * open another shop and then recreate the page.
 */
package com.pelranor.android.merchant

import com.pelranor.android.pass
import com.pelranor.android.waitForText
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.amap.api.navi.AmapRouteActivity
import com.google.android.material.appbar.AppBarLayout
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.dialog.PublishDialog
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** A merchant's page as a visitor and as its owner. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MerchantPageTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun visitorFollowsUnfollowsChatsCallsAndRoutes() {
        val fan = freshAs("13840000001")!!
        val page = openShop()
        val root = page.window.decorView
        val follow = page.findViewById<View>(R.id.followStateView)

        // The first click writes the follow key for this user and shop and shows Following. The
        // second click removes the key, and the label goes back to Follow.
        follow.performClick()
        waitForText(root, "Following")
        assertTrue(synced { rel.containsKey("follow|${fan.userId}|$SHOP_ID") })
        follow.performClick()
        TestSupport.waitFor { !synced { rel.containsKey("follow|${fan.userId}|$SHOP_ID") } }
        waitForText(root, "Follow")

        page.findViewById<View>(R.id.startTalkLabel).performClick()
        // The chat intent carries a ChatInfo whose id is the owner's user id, not the shop id.
        assertEquals(SHOP_OWNER, (shadowOf(page).nextStartedActivity.getSerializableExtra("chatInfo") as ChatInfo).id)
        page.findViewById<View>(R.id.dialIcon).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).nextStartedActivity.action)
        page.findViewById<View>(R.id.locationLabel).performClick()
        // The location label starts the AMap route activity, which is checked only by its class
        // name.
        assertEquals(AmapRouteActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }

    @Test
    fun ownerPublishesAndReachesSettingsAndWallpaper() {
        freshAs(SHOP)
        val page = openShop()
        // For the owner, the follow control is hidden and the settings menu item is visible.
        assertFalse(page.findViewById<View>(R.id.followStateView).isShown)
        assertTrue(page.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_settings).isVisible)

        page.findViewById<View>(R.id.fab).performClick()
        pass(50)
        // The publish sheet is looked for among the page's fragments, not among platform dialogs.
        assertTrue(page.supportFragmentManager.fragments.any { it is PublishDialog })
        shadowOf(page).clickMenuItem(R.id.action_settings)
        // started fails unless the settings screen was the last activity asked for. The page
        // itself stays live, so the wallpaper view can be tapped next.
        started(page, MerchantSettingsActivity::class.java)
        page.findViewById<View>(R.id.merchantBackgroundView).performClick()
        started(page, ChangeWallPaperActivity::class.java)
    }

    @Test
    fun collapsedHeaderShowsTheNameUntilExpanded() {
        freshAs("13840000001")
        val page = openShop()
        val appBar = page.findViewById<AppBarLayout>(R.id.appBar)
        // The title after each offset update, run task by task: a header that never settles never lets the looper idle
        val titles = mutableListOf<CharSequence?>()
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, _ -> titles += page.title })
        // Collapsing without animation fires offset updates, and each update records page.title.
        appBar.setExpanded(false, false)
        repeat(200) { shadowOf(android.os.Looper.getMainLooper()).runOneTask() }
        // Titles before the first non-null one are dropped and repeats are merged. For example,
        // [null, Harbour Cafe, Harbour Cafe] becomes [Harbour Cafe], while [Harbour Cafe, null]
        // stays as two entries and fails the check below.
        val collapsed = titles.dropWhile { it == null }.distinct()

        appBar.setExpanded(true, false)
        pass(50)
        // Once the header is expanded again, the title is cleared to null.
        assertNull(page.title)
        assertEquals(listOf("Harbour Cafe"), collapsed)
    }

    /** An owner visiting a shop without a wallpaper sees the default, not their own; the page outlives a rotation. */
    @Test
    fun otherShopShowsNoOwnWallpaperAndOutlivesARotation() {
        freshAs(null)
        // The seed shop is given a wallpaper before its owner logs in, so if the owner's own
        // background were shown on another shop's page, the drawable checked below would not be
        // null.
        synced { biz[SHOP_ID]!!.background = "$origin/api/common/v1/placeholder/c8d6e5.png" }
        TestSupport.loginAs(SHOP)
        // Built with buildActivity, because openShop is fixed to the seed shop; the controller is
        // kept so that it can be recreated later.
        val page = Robolectric.buildActivity(MerchantActivity::class.java, Intent(App.self, MerchantActivity::class.java)
            .putExtra("merchantId", "b2").putExtra("userId", "s2")).setup()
        waitForText(page.get().window.decorView, "Star Cinema")
        // Sleeps twenty times for 50 ms, each followed by pass(50), so that late work posted from
        // other threads has time to arrive before the empty drawable is asserted.
        repeat(20) { Thread.sleep(50); pass(50) }
        assertNull(page.get().findViewById<ImageView>(R.id.merchantBackgroundView).drawable)

        // recreate returns the controller, and its new activity has to load and show the shop name
        // again.
        waitForText(page.recreate().get().window.decorView, "Star Cinema")
    }
}
