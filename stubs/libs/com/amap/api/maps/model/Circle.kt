// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.Circle and CircleOptions (drawn by the MapView).
package com.amap.api.maps.model

import com.amap.api.maps.AMap

class CircleOptions {
    internal var centerLatLng = LatLng(0.0, 0.0)
    internal var radiusMetres = 0.0
    internal var fill = 0
    internal var stroke = 1f

    fun center(latLng: LatLng) = apply { centerLatLng = latLng }
    fun radius(metres: Double) = apply { radiusMetres = metres }
    fun fillColor(color: Int) = apply { fill = color }
    fun strokeWidth(width: Float) = apply { stroke = width }
}

class Circle internal constructor(private val map: AMap, internal val options: CircleOptions) {
    fun remove() = map.removeCircle(this)
}
