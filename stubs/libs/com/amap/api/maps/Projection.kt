// Stand-in for AMap 3D map SDK: com.amap.api.maps.Projection and UiSettings.
// Web-Mercator with 256-dp tiles: at zoom z the world is 256 * 2^z dp wide. Tilt and bearing are ignored.
package com.amap.api.maps

import android.graphics.Point
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class Projection internal constructor(private val map: AMap) {
    private val worldPx: Double
        get() = 256.0 * 2.0.pow(map.cameraPosition.zoom.toDouble()) * map.view.resources.displayMetrics.density

    /** The corners of the view (the display's size while the view is not laid out yet). */
    val visibleRegion: VisibleRegion
        get() {
            val (w, h) = map.view.viewSize()
            return VisibleRegion(LatLngBounds(fromScreenLocation(Point(0, h)), fromScreenLocation(Point(w, 0))))
        }

    internal fun toScreenLocation(latLng: LatLng): Point {
        val (w, h) = map.view.viewSize()
        val (cx, cy) = worldXY(map.cameraPosition.target)
        val (x, y) = worldXY(latLng)
        return Point((w / 2.0 + x - cx).toInt(), (h / 2.0 + y - cy).toInt())
    }

    internal fun fromScreenLocation(point: Point): LatLng {
        val (w, h) = map.view.viewSize()
        val (cx, cy) = worldXY(map.cameraPosition.target)
        val x = (cx + point.x - w / 2.0) / worldPx
        val y = (cy + point.y - h / 2.0) / worldPx
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)
    }

    /** Metres one pixel spans at this latitude. */
    internal fun metresPerPixel(latitude: Double) = cos(Math.toRadians(latitude)) * 2 * PI * 6_371_000.0 / worldPx

    private fun worldXY(latLng: LatLng): Pair<Double, Double> {
        val lat = Math.toRadians(latLng.latitude.coerceIn(-85.05, 85.05))
        val x = (latLng.longitude + 180) / 360 * worldPx
        val y = (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * worldPx
        return x to y
    }
}

class UiSettings internal constructor() {
    var isScaleControlsEnabled = true
    var isZoomControlsEnabled = true
}
