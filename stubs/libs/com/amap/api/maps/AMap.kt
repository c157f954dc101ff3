// Stand-in for AMap 3D map SDK: com.amap.api.maps.AMap (the map controller of a MapView).
// Keeps the camera, markers, circles, the info window, listeners, the styles and the user's location.
// The user's location comes from Android's LocationManager (the device); in a Robolectric run:
//   shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ...)
//   shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(GPS_PROVIDER).apply { ... })
// Each fix reaches OnMyLocationChangeListener as an Inner_3dMap_location (errorCode 0, city from the gazetteer).
// Camera changes reach OnCameraChangeListener on the main looper after moveCamera returns.
// For tests: mapScreenMarkers, performMarkerClick, performInfoWindowClick and performMapClick do what a tap does.
package com.amap.api.maps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.geocoder.Gazetteer
import com.autonavi.amap.mapcore.Inner_3dMap_location
import java.util.concurrent.atomic.AtomicReference

class AMap internal constructor(internal val view: MapView) {
    interface OnCameraChangeListener {
        fun onCameraChange(cameraPosition: CameraPosition)
        fun onCameraChangeFinish(cameraPosition: CameraPosition)
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    interface OnMyLocationChangeListener {
        fun onMyLocationChange(location: Location?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var cameraListener: OnCameraChangeListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var infoWindowClickListener: OnInfoWindowClickListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var myLocationListener: OnMyLocationChangeListener? = null
    private var cameraChangePending = false

    private val markers = mutableListOf<Marker>()
    internal val circles = mutableListOf<Circle>()
    internal var infoWindowMarker: Marker? = null
        private set

    var cameraPosition = CameraPosition(LatLng(39.90923, 116.397428), 10f, 0f, 0f)
        private set
    val uiSettings = UiSettings()
    val projection: Projection get() = Projection(this)
    var isTrafficEnabled = false
    var myLocationStyle: MyLocationStyle? = null
    var customMapStyle: CustomMapStyleOptions? = null
        private set

    /** Every marker on the map, in the order added (the stand-in does not clip them to the screen). */
    val mapScreenMarkers: List<Marker> get() = markers.toList()

    fun moveCamera(update: CameraUpdate) {
        val moved = update.transform(cameraPosition)
        cameraPosition = CameraPosition(moved.target, moved.zoom.coerceIn(3f, 20f), moved.tilt, moved.bearing)
        view.requestLayout()
        view.invalidate()
        if (!cameraChangePending) {
            cameraChangePending = true
            handler.post {
                cameraChangePending = false
                cameraListener?.onCameraChange(cameraPosition)
                cameraListener?.onCameraChangeFinish(cameraPosition)
            }
        }
    }

    fun setCustomMapStyle(options: CustomMapStyleOptions?) {
        customMapStyle = options
        view.invalidate()
    }

    fun reloadMap() {
        view.requestLayout()
        view.invalidate()
    }

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
        cameraListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMyLocationChangeListener(listener: OnMyLocationChangeListener?) {
        myLocationListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markers.add(marker)
        view.addMarkerView(marker)
        return marker
    }

    fun addCircle(options: CircleOptions): Circle {
        val circle = Circle(this, options)
        circles.add(circle)
        view.invalidate()
        return circle
    }

    /** A tap on the marker: the listener decides; if it does not consume it, the info window opens. */
    fun performMarkerClick(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow()
    }

    fun performInfoWindowClick(marker: Marker) {
        infoWindowClickListener?.onInfoWindowClick(marker)
    }

    fun performMapClick(latLng: LatLng) {
        mapClickListener?.onMapClick(latLng)
    }

    internal fun showInfoWindow(marker: Marker) {
        if (!markers.contains(marker)) return
        view.removeInfoWindowView()
        val window = infoWindowAdapter?.getInfoWindow(marker) ?: infoWindowAdapter?.getInfoContents(marker)
            ?: view.defaultInfoWindow(marker)
        infoWindowMarker = marker
        window.setOnClickListener { performInfoWindowClick(marker) }
        view.addInfoWindowView(window)
    }

    internal fun hideInfoWindow(marker: Marker) {
        if (infoWindowMarker !== marker) return
        infoWindowMarker = null
        view.removeInfoWindowView()
    }

    internal fun removeMarker(marker: Marker) {
        hideInfoWindow(marker)
        markers.remove(marker)
        view.removeMarkerView(marker)
    }

    internal fun removeCircle(circle: Circle) {
        circles.remove(circle)
        view.invalidate()
    }

    // ---- my location -------------------------------------------------------------------------

    private val lastFix = AtomicReference<Location>()

    /** The last good fix (an Inner_3dMap_location), or null before the first one; Java-typed like the SDK's. */
    val myLocation get() = lastFix.get()

    /**
     * Turning this on here only starts Android location updates and stores the fixes; the real
     * AMap also draws the user's position on the map, and this stub's MapView draws no location
     * marker.
     */
    var isMyLocationEnabled = false
        set(value) {
            if (field == value) return
            field = value
            if (value) startLocating() else stopLocating()
        }

    private val locationListener = LocationListener { deliver(it) }

    private fun locationManager() = view.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private fun startLocating() {
        val manager = locationManager() ?: return
        try {
            val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
            if (providers.isEmpty()) {
                handler.post { deliverError(13, "no location provider is enabled") }
                return
            }
            providers.forEach {
                manager.requestLocationUpdates(it, 1000L, 0f, locationListener, Looper.getMainLooper())
            }
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { last ->
                handler.post { if (isMyLocationEnabled && lastFix.get() == null) deliver(last) }
            }
        } catch (e: SecurityException) {
            handler.post { deliverError(12, "location permission is missing") }
        }
    }

    private fun stopLocating() {
        locationManager()?.removeUpdates(locationListener)
    }

    private fun deliver(fix: Location) {
        if (!isMyLocationEnabled) return
        val location = Inner_3dMap_location(fix).apply {
            errorCode = 0
            errorInfo = "success"
            Gazetteer.nearestCity(latitude, longitude)?.let {
                city = it.city
                cityCode = it.cityCode
            }
        }
        lastFix.set(location)
        view.invalidate()
        myLocationListener?.onMyLocationChange(location)
    }

    private fun deliverError(code: Int, info: String) {
        if (!isMyLocationEnabled) return
        myLocationListener?.onMyLocationChange(Inner_3dMap_location(Location("lbs")).apply {
            errorCode = code
            errorInfo = info
        })
    }

    internal fun destroy() {
        isMyLocationEnabled = false
        handler.removeCallbacksAndMessages(null)
    }
}
