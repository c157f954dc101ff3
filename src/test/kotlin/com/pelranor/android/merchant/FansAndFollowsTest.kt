/*
 * Drives the fans list and the follows list against the backend, and after each action checks two
 * things: the relation map in the backend store and the activity's own dataList. follower logs a
 * user in and has them follow shops through the model layer. Because of that, the test logs in as
 * the acting user just before starting a screen: the shop owner for the fans list, or the
 * follower, who is still logged in, for the follows list. Each action is a click, then confirm or
 * a popup tap, then a wait on the store and a wait on the screen.
 */
package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.textView
import com.pelranor.android.call
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.view.View
import com.google.gson.JsonNull
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import com.pelranor.android.App
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** My fans (remove, block) as a shop owner, and my follows (unfollow). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FansAndFollowsTest : MerchTest() {
    companion object {
        /**
         * TestSupport.backend is called once for the class, before its first test, rather than
         * before each test.
         */
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /** [mobile] logs in and follows each shop in [shops]; returns the user. */
    private fun follower(mobile: String, vararg shops: String): User {
        val user = TestSupport.loginAs(mobile)
        shops.forEach { id ->
            var shop: Merchant? = null
            // getInfo answers through a callback, so the loop waits until the callback has set
            // shop; the !! on the next lines relies on that wait. The follow result is asserted
            // through the first value of the pair that call returns.
            Merchant.getInfo(id) { _, m, _ -> shop = m }
            waitFor { shop != null }
            assertTrue(call<JsonNull> { shop!!.follow(it) }.first)
        }
        return user
    }

    /**
     * A row is taken to be the parent of the TextView showing text, so the buttons looked up in it
     * must be siblings of that text.
     */
    private fun View.row(text: String): View = textView(text).parent as View

    /**
     * Acts on whichever dialog ShadowDialog saw last, so it must run right after the click that
     * opens the confirmation, with nothing else showing a dialog in between.
     */
    private fun confirm() {
        pass(50)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveLabel).performClick()
    }

    @Test
    fun ownerRemovesOneFanAndBlocksAnother() {
        freshAs(null)
        val first = follower("13840000011", SHOP_ID)
        val second = follower("13840000012", SHOP_ID)
        TestSupport.loginAs(SHOP)
        val fans = start(FansListActivity::class.java)
        val list = fans.findViewById<View>(R.id.recyclerView)
        // Both followers must be in the list before rows are looked up by nickname.
        waitFor { pass(20); fans.dataList.size == 2 }

        list.row(first.nickName!!).findViewById<View>(R.id.removeButton).performClick()
        confirm()
        // Removing a fan drops the follow|user|shop key from the store's rel map, which is read
        // under the store lock through synced; the list then shrinks from 2 to 1.
        waitFor { !synced { rel.containsKey("follow|${first.userId}|$SHOP_ID") } }
        waitFor { fans.dataList.size == 1 }

        list.row(second.nickName!!).findViewById<View>(R.id.moreButton).performClick()
        pass(50)
        // The more button opens a popup, and its content view is clicked directly. That click must
        // write a black key naming the owner's user id and then the fan's id, and it must drop the
        // fan from the list.
        shadowOf(App.self).latestPopupWindow.contentView.performClick()
        waitFor { synced { rel.containsKey("black|$SHOP_OWNER|${second.userId}") } }
        waitFor { fans.dataList.isEmpty() }
    }

    @Test
    fun userUnfollowsAShopFromTheFollowList() {
        freshAs(null)
        // The follower is the last user logged in, so the follows list is loaded for them. b2 is
        // the second shop, which the list shows as Star Cinema.
        val me = follower("13840000013", SHOP_ID, "b2")
        val follows = start(FollowListActivity::class.java)
        val list = follows.findViewById<View>(R.id.recyclerView)
        // Waiting for Star Cinema shows that the rows have loaded; Harbour Cafe is the seed shop
        // SHOP_ID.
        waitForText(list, "Star Cinema")

        list.row("Harbour Cafe").findViewById<View>(R.id.cancelFollowButton).performClick()
        confirm()
        waitFor { !synced { rel.containsKey("follow|${me.userId}|$SHOP_ID") } }
        waitFor { pass(20); !list.texts().contains("Harbour Cafe") }
        // Only the other shop is left in the activity's data, not just on screen.
        assertEquals(listOf("Star Cinema"), follows.dataList.map { it.name })
    }
}
