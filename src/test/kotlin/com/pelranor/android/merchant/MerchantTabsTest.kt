/*
 * Covers the moments and events tabs of MerchantActivity, reaching each tab's fragment through the
 * activity's fragment manager. Tests log in with freshAs, so the store is reset first. shopMoment
 * posts a moment as the owner through the model layer and reads its id back from the store. Each
 * row action goes through more, which clicks the first visible more button, and then tapInDialog
 * picks an entry by its text. The effect is checked in the backend store and then in the
 * fragment's list or the count in the tab title.
 */
package com.pelranor.android.merchant

import com.pelranor.android.tapInDialog
import com.pelranor.android.textView
import com.pelranor.android.find
import com.pelranor.android.call
import com.pelranor.android.pass
import com.pelranor.android.waitForText
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.android.material.tabs.TabLayout
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.model.Moment
import com.pelranor.android.spread.SpreadSetupActivity
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** The moments and events tabs of a merchant's page, for its owner and for a visitor. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MerchantTabsTest : MerchTest() {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Each helper takes the first fragment of its type, so it assumes one moments fragment and one
     * events fragment are attached; first throws if there is none.
     */
    private fun MerchantActivity.moments() = supportFragmentManager.fragments.filterIsInstance<MomentFragment>().first()
    private fun MerchantActivity.events() = supportFragmentManager.fragments.filterIsInstance<EventListFragment>().first()

    /** The shop posts a moment; returns its id. */
    private fun shopMoment(): String {
        // The store is reset first, so after the post the last moment in the store is the one just
        // made.
        freshAs(SHOP)
        assertTrue(call<JsonNull> { Moment.publish(JsonObject().apply { addProperty("content", "New roast today") }, it) }.first)
        return synced { moments.values.last().dynamicId }
    }

    /** Opens the "more" sheet of the first row in [list]. */
    private fun more(list: View) = list.find<View> { it.id == R.id.moreButton && it.isShown }.performClick()

    @Test
    fun ownerDeletesAMoment() {
        shopMoment()
        val page = openShop()
        val tab = page.moments()
        waitForText(tab.requireView(), "New roast today")
        // The tab title carries the number of moments: 1 after the single post, and 0 after the
        // delete below.
        assertEquals("Moments (1)", page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text)

        more(tab.requireView())
        tapInDialog("Delete")
        waitFor { synced { moments.isEmpty() } }
        waitFor { tab.moments.isEmpty() }
        assertEquals("Moments (0)", page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text)
    }

    @Test
    fun visitorReportsSkipsBlocksAndOpensComments() {
        // The shop posts first, then the fan logs in, so the page is seen by a visitor and the
        // visitor's menu entries appear.
        val momentId = shopMoment()
        val fan = TestSupport.loginAs("13840000002")
        val page = openShop()
        val tab = page.moments()
        waitForText(tab.requireView(), "New roast today")

        more(tab.requireView())
        tapInDialog("Report")
        tapInDialog("Spam")
        // A report names its table and row; for a moment, that is Dynamic and the moment id.
        waitFor { synced { reports.any { it["table"].asString == "Dynamic" && it["tableId"].asString == momentId } } }

        more(tab.requireView())
        tapInDialog("Not interested")
        // Not interested writes an mnoint key of the fan and the moment. Blocking writes a black
        // key from the fan to the owner's user id, not to the shop id.
        waitFor { synced { rel.containsKey("mnoint|${fan.userId}|$momentId") } }
        more(tab.requireView())
        tapInDialog("Block the author")
        waitFor { synced { rel.containsKey("black|${fan.userId}|$SHOP_OWNER") } }

        // With no comments yet, the label reads 0 comments, and tapping it must ask for
        // AllCommentActivity with this moment id.
        tab.requireView().textView("0 comments").performClick()
        assertEquals(momentId, started(page, AllCommentActivity::class.java).intent.getStringExtra("momentId"))
    }

    @Test
    fun ownerManagesAnEvent() {
        freshAs(SHOP)
        val page = openShop()
        // Pager index 1 is the events tab, where the seed shop has two events.
        page.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val tab = page.events()
        waitForText(tab.requireView(), "Latte art vote")
        assertEquals("Events (2)", page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.text)
        // Because more picks the first visible row, every action below applies to this first
        // event.
        val first = tab.eventList.first().activitiesId

        more(tab.requireView())
        tapInDialog("Stick to top")
        // Each toggle is confirmed by its own flag on the stored event, not by the screen.
        waitFor { synced { events[first]!!.isBusinessTop } }
        more(tab.requireView())
        tapInDialog("Show entries")
        waitFor { synced { events[first]!!.showCollect } }
        more(tab.requireView())
        tapInDialog("Show results")
        waitFor { synced { events[first]!!.showResult } }
        more(tab.requireView())
        tapInDialog("Promote")
        // Promote asks for SpreadSetupActivity with the event id as activityId. started throws if
        // another activity was asked for, and the page stays usable for the next action.
        assertEquals(first, started(page, SpreadSetupActivity::class.java).intent.getStringExtra("activityId"))
        more(tab.requireView())
        tapInDialog("Delete")
        // Deleting the event leaves one event in the store and in the list, and the tab title
        // drops to 1.
        waitFor { !synced { events.containsKey(first) } }
        waitFor { tab.eventList.size == 1 }
        assertEquals("Events (1)", page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.text)
    }

    @Test
    fun visitorReportsAnEvent() {
        freshAs("13840000003")
        val page = openShop()
        page.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val tab = page.events()
        waitForText(tab.requireView(), "Latte art vote")

        more(tab.requireView())
        tapInDialog("Spam")
        // The visitor's event menu goes straight to the report reasons. The report is filed
        // against the Activities table.
        waitFor { synced { reports.any { it["table"].asString == "Activities" } } }
    }

    /** The events tab keeps paging after its view is re-created (its count was once always read as 0). */
    @Test
    fun eventsLoadMoreAfterTheViewIsRecreated() {
        freshAs(null)
        // Eleven new events plus the two seeded ones make 13. The first page holds 10, so reaching
        // 13 takes a further page.
        repeat(11) { BackendServer.operator.createEvent(SHOP_ID, "Tasting $it") }
        val page = openShop()
        page.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val tab = page.events()
        waitFor { tab.eventList.size == 10 }
        // Detaching and then attaching with commitNow rebuilds only the fragment's view; the
        // fragment object and its eventList stay in place.
        page.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        page.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        pass(100)

        // Scrolling far past the end reaches the bottom of the list, which must load the next
        // page: 10 + 3 = 13 rows.
        tab.requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollBy(0, 100_000)
        waitFor { pass(100); tab.eventList.size == 13 }
    }
}
