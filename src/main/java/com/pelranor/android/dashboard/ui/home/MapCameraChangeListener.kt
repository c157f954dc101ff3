/*
 * When the map stops moving, it stores the rounded camera target in HomeFragment.latLng and
 * derives fragment.range from the visible region. It then calls loadNearbyMerchant, which loads
 * merchants for the new view.
 */
package com.pelranor.android.dashboard.ui.home

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

import java.math.BigDecimal
import java.math.RoundingMode

class MapCameraChangeListener(private val map: AMap, private val fragment: HomeFragment) : AMap.OnCameraChangeListener {

    override fun onCameraChange(cameraPosition: CameraPosition) {}

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        // Going through toString keeps BigDecimal from expanding the binary double, so HALF_EVEN
        // rounds the text, for example "30.1234565" to 30.123456.
        HomeFragment.latLng = LatLng(BigDecimal(cameraPosition.target.latitude.toString()).setScale(6, RoundingMode.HALF_EVEN).toDouble(), BigDecimal(cameraPosition.target.longitude.toString()).setScale(6, RoundingMode.HALF_EVEN).toDouble())
        val bounds = map.projection.visibleRegion.latLngBounds
        val distance = AMapUtils.calculateLineDistance(bounds.northeast, bounds.southwest)
        // The diagonal is in metres, so halving it and dividing by 1000 gives a radius in km: a
        // 8000 m diagonal gives a range of 4.0.
        fragment.range = distance / 2 / 1000
        fragment.loadNearbyMerchant()
    }
}
