/*
 * Robolectric tests of the home map screen in MainActivity: markers near the device, choosing a
 * type, info windows, the recommend and my-location buttons, the event banner, the message ticker,
 * the city partner form and the merchant scanner. Each test starts from resetDash. located() then
 * places the device and waits until the first markers are on the map. The tests check the map
 * through the snippet of each marker (a merchant id) and through its style id. They change
 * BackendServer.store or the chat SDK and step the paused main looper until the screen reacts.
 */
package com.pelranor.android.dashboard

import com.pelranor.android.dialogWith
import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.textView
import com.pelranor.android.pass
import com.pelranor.android.texts
import com.pelranor.android.waitForText
import android.widget.EditText
import com.amap.api.maps.model.LatLng
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.conversation.ChatActivity
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.qrcode.ScanQRCodeActivity
import com.pelranor.android.webbrowser.WebViewActivity
import com.pelranor.android.dashboard.ui.home.HomeFragment
import com.pelranor.stub.server.BackendServer
import com.pelranor.stub.server.BizRow
import com.pelranor.stub.server.SlotRow
import com.pelranor.stub.server.UserRow
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMUserProfile
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HomeFragmentTest {
    companion object {
        /**
         * Starting the server here, before MainActivity exists, means its first requests already
         * have BackendServer to answer them.
         */
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * Resets HomeFragment's shared merchant list, city and location, so that one test's map does
     * not carry into the next.
     */
    @Before fun clean() = resetDash()

    /** The main screen on a located device, once the map shows the nearby merchants of the city's default type. */
    private fun located(): MainActivity {
        locateAt()
        // Waits until the first markers are on the map, so that later assertions see merchants
        // that are already loaded.
        return startMain().also { main -> waitFor { main.map.mapScreenMarkers.isNotEmpty() } }
    }

    /**
     * Each marker's snippet holds a merchant id, so a list of snippets shows exactly which
     * merchants are on the map.
     */
    private val MainActivity.snippets get() = map.mapScreenMarkers.map { it.snippet }

    @Test
    fun J5_nearbyMerchantsOfTheDefaultTypeAreOnTheMap() {
        val main = located()
        assertEquals("广州市", main.findViewById<android.widget.TextView>(R.id.cityLabel).text)
        // Only b1 is near the device among merchants of the default type, and its style id names
        // the food style.
        assertEquals(listOf("b1"), main.snippets)
        assertEquals("map-style-food", main.map.customMapStyle!!.getStyleId())
    }

    @Test
    fun J5_J8_J9_withoutLocationTheDefaultCityIsShownAndTheLocationButtonsWait() {
        // The device has no location permission here because locateAt is not called.
        val main = startMain()
        val home = main.supportFragmentManager.fragments.first()
        // Delivers a denial directly to the fragment (-1 is PackageManager.PERMISSION_DENIED), as
        // if the user had refused the permission.
        home.onRequestPermissionsResult(34, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals(main.getString(R.string.permission_not_ready), ShadowToast.getTextOfLatestToast())
        // Markers still load around HomeFragment.latLng, which resetDash set. The two button taps
        // that follow must leave these markers unchanged.
        waitFor { main.map.mapScreenMarkers.isNotEmpty() }
        assertEquals(listOf("b1"), main.snippets)
        main.findViewById<android.view.View>(R.id.recommendButton).performClick()
        main.findViewById<android.view.View>(R.id.myLocationButton).performClick()
        pass(50)
        assertEquals(listOf("b1"), main.snippets)
    }

    @Test
    fun J6_choosingAChildTypeShowsItsMerchants() {
        val main = located()
        val root = main.window.decorView
        // The type picker shows parent types first. Tapping Leisure shows its child types, and
        // tapping Cinema loads that type's merchants.
        main.findViewById<android.view.View>(R.id.typeButton).performClick()
        pass(50)
        root.textView("Leisure").performClick()
        pass(50)
        root.textView("Cinema").performClick()
        waitFor { main.snippets == listOf("b2") }
        assertEquals("map-style-leisure", main.map.customMapStyle!!.getStyleId())
    }

    @Test
    fun J7_aMarkersInfoWindowOpensTheMerchant() {
        val main = located()
        val mapView = main.findViewById<android.view.View>(R.id.mapView)
        // The view of each marker inside the MapView has the Marker object as its tag. That is how
        // the test finds the view to tap.
        mapView.findViewWithTag<android.view.View>(main.map.mapScreenMarkers.first()).performClick()
        pass(50)
        assertTrue(mapView.texts().containsAll(listOf("Harbour Cafe", "08:00 - 22:00", "Wi-Fi", "Takeaway")))
        (mapView as android.view.ViewGroup).childShowing("Harbour Cafe").performClick()
        val intent = main.started()
        assertEquals(MerchantActivity::class.java.name, intent.target())
        assertEquals("b1", intent.getStringExtra("merchantId"))
        assertEquals("s1", intent.getStringExtra("userId"))
    }

    @Test
    fun J8_J9_recommendedMerchantThenBackToMyLocation() {
        val main = located()
        main.findViewById<android.view.View>(R.id.recommendButton).performClick()
        // The camera moves to where the recommended merchant is, and the info window of that
        // merchant then shows.
        waitFor { main.map.cameraPosition.target == LatLng(23.1300, 113.2650) }
        waitForText(main.findViewById(R.id.mapView), "Harbour Cafe")

        main.findViewById<android.view.View>(R.id.myLocationButton).performClick()
        pass(50)
        // My location puts the camera back at the device's position, and the city and markers go
        // back to those of the location.
        assertEquals(LatLng(GZ_LAT, GZ_LNG), main.map.cameraPosition.target)
        assertEquals("广州市", main.findViewById<android.widget.TextView>(R.id.cityLabel).text)
        waitFor { main.snippets == listOf("b1") }
    }

    @Test
    fun J8_aRecommendedMerchantOffTheNearbyListOpens() {
        val main = located()
        // Drains answers still in flight from located() before the store changes, so they can't
        // race the new rows.
        TestSupport.settle()
        synchronized(BackendServer.store) {
            BackendServer.store.users["o1"] = UserRow("o1", null, null, "Night Owl")
            BackendServer.store.biz["x1"] = BizRow("x1", "o1").apply {
                // x1 sits at the device's own position and is marked isTop. It is added after the
                // nearby list loaded, so it is missing from that list.
                name = "Night Owl"; latitude = GZ_LAT; longitude = GZ_LNG; tagId = "t11"; auditStatus = 1; isTop = true
            }
        }
        main.findViewById<android.view.View>(R.id.recommendButton).performClick()
        val mapView = main.findViewById<android.view.ViewGroup>(R.id.mapView)
        // tapped as soon as it shows, before the map's reload around it has answered
        stepUntil { mapView.texts().contains("Night Owl") }
        mapView.childShowing("Night Owl").performClick()
        assertEquals("o1", main.started().getStringExtra("userId"))
    }

    @Test
    fun J11_theEventBannerOpensTheEventPageAndStopsWithItsView() {
        // Latte art vote holds a promotion slot now, as booking one on the promotion screen gives it
        synchronized(BackendServer.store) {
            // Adds a slot for event a1 in 广州市 that started a minute ago, so the banner has
            // something to show.
            BackendServer.store.slots += SlotRow("a1", "广州市", System.currentTimeMillis() - 60_000, 10)
        }
        val main = located()
        val banner = main.findViewById<android.widget.ViewSwitcher>(R.id.viewSwitcher)
        // Waits until the banner is visible and its current page has text. Before that,
        // currentView may be empty.
        waitFor { pass(20); banner.isShown && banner.currentView.texts().isNotEmpty() }
        val page = banner.currentView
        assertTrue(page.texts().containsAll(listOf("Harbour Cafe", "Latte art vote", "Vote")))
        page.findViewById<android.view.View>(R.id.enterLabel).performClick()
        val intent = main.started()
        assertEquals(WebViewActivity::class.java.name, intent.target())
        // The banner page keeps its event URL in its tag, and WebViewActivity receives that same
        // URL.
        assertEquals(page.tag, intent.getStringExtra(WebViewActivity.EXTRA_URL))

        // An arrow tap holds the rotation for 10 s; the view goes first, and its map with it
        main.findViewById<android.view.View>(R.id.rightArrow).performClick()
        // Keeps the map from before the detach so that it can still be checked once the fragment's
        // view is gone.
        val map = main.map
        val fragments = main.supportFragmentManager
        // commitNow destroys the view at once, while the 10-second hold from the arrow tap is
        // still pending.
        fragments.beginTransaction().detach(fragments.fragments.filterIsInstance<HomeFragment>().single()).commitNow()
        // Lets the whole 10-second hold run out after the view has gone. After that, my-location
        // must be off on the old map.
        pass(10_000)
        assertFalse(map.isMyLocationEnabled)
    }

    @Test
    fun J12_anIncomingMessageShowsOnTheTickerAndOpensTheChat() {
        val main = located()
        // Sets the sender's profile and then delivers a text message from s2 through the TIM SDK
        // classes the app uses.
        TIMFriendshipManager.getInstance().setUserProfile(TIMUserProfile("s2", "Star Cinema"))
        TIMManager.getInstance().deliver("s2", TIMMessage().apply { addElement(TIMTextElem().apply { text = "Tonight at 8" }) })
        val ticker = main.findViewById<android.widget.ViewSwitcher>(R.id.msgView)
        // a tap as the ticker comes up, before the sender's profile has come, does nothing
        stepUntil { ticker.isShown }
        // This tap comes before the profile has loaded, so no activity starts. The chat is started
        // only by the second tap.
        ticker.performClick()
        // The ticker shows a fixed prefix, then the sender's nickname, then the message text.
        waitForText(ticker, "新消息通知：Star Cinema：Tonight at 8")
        ticker.performClick()
        val intent = main.started()
        assertEquals(ChatActivity::class.java.name, intent.target())
        // The chat intent carries a ChatInfo object, and its id is the sender's user id.
        assertEquals("s2", (intent.getSerializableExtra("chatInfo") as ChatInfo).id)
    }

    @Test
    fun J13_aCityWithoutMerchantsOffersTheCityPartnerForm() {
        // Logs in first because the partner form sends the user's details to the backend.
        TestSupport.loginAs("13800000113")
        // Puts the device at a place the app resolves to 深圳市, where no merchants are seeded. This
        // is what makes the partner form appear.
        locateAt(22.54309, 114.05786)
        val main = startMain()
        val form = dialogWith(main.getString(R.string.title_city_partner))
        form.findViewById<EditText>(R.id.nameField).setText("Li Lei")
        form.findViewById<EditText>(R.id.mobileField).setText("13800000113")
        form.findViewById<android.view.View>(R.id.doneButton).performClick()
        // BackendServer writes the submitted form into store.cityPartners, and the city in it is
        // taken from the device's location.
        waitFor { BackendServer.store.cityPartners.isNotEmpty() }
        val partner = BackendServer.store.cityPartners.single()
        assertEquals("深圳市", partner.get("city").asString)
        assertEquals("Li Lei", partner.get("name").asString)
        assertEquals("深圳市", main.findViewById<android.widget.TextView>(R.id.cityLabel).text)
    }

    @Test
    fun J14_anApprovedMerchantSeesTheScanner() {
        // The test expects this mobile number to belong to an approved merchant, which is why the
        // scanner icon shows.
        TestSupport.loginAs("13900000001")
        val main = located()
        val scanner = main.findViewById<android.view.View>(R.id.scannerIcon)
        assertTrue(scanner.isShown)
        scanner.performClick()
        assertEquals(ScanQRCodeActivity::class.java.name, main.started().target())
    }
}
