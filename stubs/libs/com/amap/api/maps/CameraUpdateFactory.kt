// Stand-in for AMap 3D map SDK: com.amap.api.maps.CameraUpdateFactory and CameraUpdate.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng

/** A change of the camera, applied by AMap.moveCamera. */
class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun changeLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }
}
