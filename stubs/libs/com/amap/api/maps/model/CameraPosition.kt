// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.CameraPosition and its Builder.
package com.amap.api.maps.model

class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 10f
        private var tilt = 0f
        private var bearing = 0f

        fun target(latLng: LatLng?) = apply { target = latLng }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        // Without a target the camera looks at 0,0.
        fun build() = CameraPosition(target ?: LatLng(0.0, 0.0), zoom, tilt, bearing)
    }
}
