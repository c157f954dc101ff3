// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.CustomMapStyleOptions, MyLocationStyle and Poi.
// The styles are only kept by the AMap (nothing is rendered from them but the style id is readable).
package com.amap.api.maps.model

class CustomMapStyleOptions {
    private var styleId: String? = null

    fun setStyleId(styleId: String?) = apply { this.styleId = styleId }
    fun getStyleId(): String? = styleId
}

class MyLocationStyle {
    internal var type = 0
    internal var stroke = 0
    internal var radiusFill = 0
    internal var icon: BitmapDescriptor? = null

    fun myLocationType(type: Int) = apply { this.type = type }
    fun strokeColor(color: Int) = apply { stroke = color }
    fun radiusFillColor(color: Int) = apply { radiusFill = color }
    fun myLocationIcon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

/** A named place, as the navigation page takes it. */
class Poi(val name: String?, val coordinate: LatLng, val poiId: String?)
