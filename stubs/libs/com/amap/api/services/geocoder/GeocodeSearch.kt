// Stand-in for AMap search SDK: com.amap.api.services.geocoder.GeocodeSearch and its queries and results.
// Answers come on the main looper, after the call returns, from the gazetteer beside this file
// (gazetteer.json): a place name (optionally limited to a city: name, cityCode or adcode) to coordinates,
// and coordinates to the nearest place. Result code 1000 = success (an empty list when nothing matched).
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint

class GeocodeQuery(val locationName: String, val city: String?)

class GeocodeAddress internal constructor(
    val formatAddress: String,
    val province: String,
    val city: String,
    val district: String,
    val latLonPoint: LatLonPoint
)

class GeocodeResult internal constructor(val geocodeQuery: GeocodeQuery, val geocodeAddressList: List<GeocodeAddress>)

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)

class RegeocodeAddress internal constructor(
    val formatAddress: String,
    val province: String,
    val city: String,
    val cityCode: String,
    val district: String
)

class RegeocodeResult internal constructor(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress?)

class GeocodeSearch(context: Context?) {
    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult?, resultCode: Int)
        fun onGeocodeSearched(result: GeocodeResult?, resultCode: Int)
    }

    private val handler = Handler(context?.mainLooper ?: Looper.getMainLooper())
    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    fun getFromLocationNameAsyn(query: GeocodeQuery) {
        val found = Gazetteer.byName(query.locationName, query.city).map {
            GeocodeAddress(it.formatAddress(), it.province, it.city, it.district, LatLonPoint(it.lat, it.lng))
        }
        handler.post { listener?.onGeocodeSearched(GeocodeResult(query, found), SUCCESS) }
    }

    fun getFromLocationAsyn(query: RegeocodeQuery) {
        val place = Gazetteer.nearest(query.point.latitude, query.point.longitude)
        val address = place?.let {
            RegeocodeAddress(it.formatAddress(), it.province, it.city, it.cityCode, it.district)
        }
        handler.post { listener?.onRegeocodeSearched(RegeocodeResult(query, address), SUCCESS) }
    }

    companion object {
        const val AMAP = "autonavi"
        const val GPS = "gps"
        private const val SUCCESS = 1000
    }
}
