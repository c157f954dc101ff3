// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.Marker and MarkerOptions.
// A marker lives in its AMap and is drawn as a clickable child view of the MapView.
package com.amap.api.maps.model

import com.amap.api.maps.AMap

class MarkerOptions {
    internal var latLng = LatLng(0.0, 0.0)
    internal var flat = false
    internal var snippetText: String? = null
    internal var iconDescriptor: BitmapDescriptor? = null
    internal var isDraggable = false

    fun position(latLng: LatLng) = apply { this.latLng = latLng }
    fun setFlat(flat: Boolean) = apply { this.flat = flat }
    fun snippet(snippet: String?) = apply { snippetText = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { iconDescriptor = icon }
    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    val position: LatLng = options.latLng
    val snippet: String? = options.snippetText
    internal val icon: BitmapDescriptor? = options.iconDescriptor

    val isInfoWindowShown: Boolean get() = map.infoWindowMarker === this
    fun showInfoWindow() = map.showInfoWindow(this)
    fun hideInfoWindow() = map.hideInfoWindow(this)
    fun remove() = map.removeMarker(this)
}
