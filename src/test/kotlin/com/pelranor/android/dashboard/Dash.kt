package com.pelranor.android.dashboard

import com.pelranor.android.start
import com.pelranor.android.textView
import android.Manifest.permission
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.dashboard.ui.home.HomeFragment
import com.pelranor.android.model.User
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Where the device is in these tests: central Guangzhou, a few hundred metres from the seed merchants. */
const val GZ_LAT = 23.12908
const val GZ_LNG = 113.26436

/** A clean backend and app state: seed data only, nobody logged in, the home map's shared state back to its start. */
fun resetDash() {
    TestSupport.settle()
    BackendServer.operator.reset()
    User.self = null
    HomeFragment.merchantList.clear()
    HomeFragment.currentCity = App.self.getString(R.string.default_city)
    HomeFragment.latLng = LatLng(GZ_LAT, GZ_LNG)
}

/** Grants what the home map asks for and puts the device at [lat], [lng]. */
fun locateAt(lat: Double = GZ_LAT, lng: Double = GZ_LNG) {
    shadowOf(App.self).grantPermissions(
        permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION, permission.ACCESS_BACKGROUND_LOCATION,
        permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_NETWORK_STATE, permission.ACCESS_WIFI_STATE,
        permission.READ_PHONE_STATE
    )
    shadowOf(App.self.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
    )
}

/** Runs the main looper one message at a time until [done] holds, so what comes after has not run yet. */
fun stepUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out waiting", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).apply { if (isIdle) Thread.sleep(5) }.runOneTask()
    }
}

fun startMain(intent: Intent? = null): MainActivity = start(MainActivity::class.java, intent)

val MainActivity.map: AMap get() = findViewById<MapView>(R.id.mapView).map

/** The child of this view (a list row, the map's info window) that shows [text]. */
fun View.childShowing(text: String): View {
    var v: View = textView(text)
    while (v.parent !== this) v = v.parent as View
    return v
}

