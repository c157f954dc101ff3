/*
 * Robolectric tests for picking a city in ChangeCityActivity and searching merchants in
 * SearchMerchantActivity. The looper is paused, so each test moves the app forward itself with
 * waitFor and pass, while BackendServer answers the requests on other threads. Every test starts
 * from resetDash. The picker's result is handed back to MainActivity with receiveResult, in the
 * way the system would deliver it. The search test first writes its own merchants into
 * BackendServer.store.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.model.LatLng
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.dashboard.ui.SearchMerchantActivity
import com.pelranor.android.dashboard.ui.city.ChangeCityActivity
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.InitializeInfo
import com.pelranor.stub.server.BackendServer
import com.pelranor.stub.server.BizRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CityAndSearchTest {
    companion object {
        /**
         * Touching TestSupport starts BackendServer and sets api.base.url. Doing it before any
         * test means no activity can send a request before there is a server to answer it.
         */
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Runs before each test so that answers still arriving from the previous test are drained
     * first. It also clears the static state on HomeFragment that every test shares.
     */
    @Before fun clean() = resetDash()

    @Test
    fun J10_pickingADistrictFromThePickerMovesTheMapToIt() {
        // Waits for the app's initialize data to arrive, so that the rest of the test runs against
        // loaded data.
        waitFor { InitializeInfo.self != null }
        locateAt()
        val main = startMain()
        main.findViewById<View>(R.id.cityLabel).performClick()
        // The tap only records an intent. Robolectric does not launch the activity, so the test
        // builds ChangeCityActivity below from that same intent.
        val request = main.started()
        assertEquals(ChangeCityActivity::class.java.name, request.target())
        val picker = Robolectric.buildActivity(ChangeCityActivity::class.java, request).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        waitForText(list, "深圳市")
        // The list mixes header rows (the hot-city title and letter headers such as "B") with rows
        // for single cities.
        assertTrue(list.texts().containsAll(listOf(picker.getString(R.string.hot_city), "广州市", "B", "北京市")))

        val sideBar = picker.findViewById<View>(R.id.sideBar)
        val t = SystemClock.uptimeMillis()
        // Sends a touch-down at x 5, two pixels above the bottom edge of the side bar, where the
        // last index letter is. The list is then expected to scroll to the Z section.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, sideBar.height - 2f, 0))
        // the list scrolls until the Z section's header shows
        waitFor { pass(20); list.texts().contains("Z") }

        // Passing false types the query without submitting it. pass(50) gives the filter time to
        // run before the row is looked up.
        picker.findViewById<SearchView>(R.id.searchView).setQuery("thq", false)
        pass(50)
        list.childShowing("天河区").performClick()
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        // The district's row returns its city in the "city" extra, not the district name.
        assertEquals("广州市", result.getStringExtra("city"))

        // Passes the original request intent so that MainActivity matches the result to the
        // request it made.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        pass(50)
        assertEquals("天河区", main.findViewById<TextView>(R.id.cityLabel).text)
        // Compares the exact coordinates that the camera moved to for the chosen district.
        assertEquals(LatLng(23.12468, 113.36120), main.map.cameraPosition.target)
    }

    @Test
    fun J15_searchingMerchantsPagesAndOpensOne() {
        // Locks the store because the server threads read it while they answer.
        synchronized(BackendServer.store) {
            // Twelve merchants match "Shop", so the search returns one page of 10 and then a
            // second page with the last 2.
            for (i in 1..12) BackendServer.store.biz["x$i"] = BizRow("x$i", "s1").apply {
                name = "Shop $i"; city = "广州市"; tagId = "t11"; auditStatus = 1
            }
        }
        val search = Robolectric.buildActivity(SearchMerchantActivity::class.java).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // typed, then submitted while the typed term's first page is still on its way
        search.findViewById<SearchView>(R.id.searchView).setQuery("Shop", true)
        // The first page holds 10 rows. Scrolling to position 9, the last of them, should load the
        // next page.
        waitFor { pass(20); list.adapter!!.itemCount == 10 }
        list.smoothScrollToPosition(9)
        waitFor { pass(100); list.adapter!!.itemCount == 12 }

        // typed on before the answer for "Star" came
        search.findViewById<SearchView>(R.id.searchView).setQuery("Star", false)
        // "Star" is replaced before its answer comes back. Only the results for "Harbour" may end
        // up in the list.
        search.findViewById<SearchView>(R.id.searchView).setQuery("Harbour", false)
        waitForText(list, "Harbour Cafe")
        // Lets any late answer for "Star" arrive, so the count of 1 shows that the late answer
        // neither replaced nor added rows.
        TestSupport.settle()
        assertEquals(1, list.adapter!!.itemCount)
        list.childShowing("Harbour Cafe").performClick()
        val intent = search.started()
        assertEquals(MerchantActivity::class.java.name, intent.target())
        // Harbour Cafe is merchant b1, and the user who owns it is s1.
        assertEquals("b1", intent.getStringExtra("merchantId"))
        assertEquals("s1", intent.getStringExtra("userId"))
    }
}
