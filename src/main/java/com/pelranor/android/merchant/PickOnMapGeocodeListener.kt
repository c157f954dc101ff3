/*
 * Receives answers to the address searches started by PickOnMapTextWatcher and reaches the
 * activity through that watcher. A forward-geocode answer clears the searching flag and, when at
 * least one match exists, moves the camera to it; reverse answers are only logged.
 */
package com.pelranor.android.merchant

import android.util.Log
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult

class PickOnMapGeocodeListener(private val watcher: PickOnMapTextWatcher) : GeocodeSearch.OnGeocodeSearchListener {
    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
        Log.d("PickOnMapActivity", "onRegeocodeSearched() called with: p0 = [$result], p1 = [$code]")
    }

    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) {
        Log.d("PickOnMapActivity", "onGeocodeSearched() called with: p0 = [$result], p1 = [$code]")
        // Cleared before the null check, so an empty or failed answer also ends the search.
        watcher.activity.searching = false
        // Center the map on the first geocoded match
        result?.geocodeAddressList?.firstOrNull()?.apply {
            watcher.activity.aMap.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                            LatLng(latLonPoint.latitude, latLonPoint.longitude)
                    )
            )
        }

    }
}
