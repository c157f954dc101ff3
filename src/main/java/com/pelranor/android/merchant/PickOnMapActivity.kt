/*
 * Lets the user choose a point on an AMap map and returns it to the caller as an activity result.
 * Text typed in the search field goes to PickOnMapTextWatcher, which geocodes it through
 * PickOnMapGeocodeListener; that listener clears searching and recentres the map. The my-location
 * listener keeps userLocation so its city code can narrow those searches. On confirm, the camera
 * target is reverse-geocoded, and the result is set only when that lookup answers.
 */
package com.pelranor.android.merchant

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import com.amap.api.maps.AMap
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.autonavi.amap.mapcore.Inner_3dMap_location
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import kotlinx.android.synthetic.main.activity_pick_on_map.*

private const val TAG = "PickOnMapActivity"

/**
 * Typing an address moves the map to it; the map's centre is the picked point. The result carries
 * "latlng" (PoiItem), "address" (the typed text) and "city" (the city of the picked point).
 */
class PickOnMapActivity : BaseActivity() {

    /**
     * Set true when a geocode query starts and false when its answer arrives.
     */
    var searching = false
    /**
     * Stays null until the map reports a location of this type; its city code is then passed to
     * each address query.
     */
    var userLocation: Inner_3dMap_location? = null
    lateinit var aMap: AMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_on_map)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // The map view needs onCreate with the saved state before its map is read; resume, pause
        // and destroy are forwarded below.
        mapView.onCreate(savedInstanceState)
        aMap = mapView.map
        // The user's own city narrows the address search.
        aMap.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location?) {
                userLocation = location as? Inner_3dMap_location
            }
        })
        aMap.isMyLocationEnabled = true
        searchField.addTextChangedListener(PickOnMapTextWatcher(this))

        confirmButton.setOnClickListener {
            // The picked point is whatever lies under the camera centre, so the user can pan away
            // from the geocoded match.
            val target = aMap.cameraPosition.target
            val point = LatLonPoint(target.latitude, target.longitude)
            // The city is looked up for the picked point, so it follows the map, not the user.
            GeocodeSearch(this).apply {
                setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
                        // The field is read when the reverse lookup answers, so the address is the
                        // typed text at that moment.
                        val address = searchField.text.toString()
                        // The result is sent and the activity closed whatever code is; if result
                        // is null, city is null.
                        setResult(Activity.RESULT_OK, Intent()
                            .putExtra("latlng", PoiItem(null, point, address, null))
                            .putExtra("address", address)
                            .putExtra("city", result?.regeocodeAddress?.city))
                        finish()
                    }

                    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) {
                    }
                })
                // Looks within 200 metres of the point, using AMap coordinates.
                getFromLocationAsyn(RegeocodeQuery(point, 200f, GeocodeSearch.AMAP))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Backing out this way finishes without setResult, so the caller receives no pick.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
