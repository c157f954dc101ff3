// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.LatLng (a WGS-style latitude/longitude pair in degrees).
package com.amap.api.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

/** The south-west and north-east corners of an area. */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

/** What the camera shows; latLngBounds is computed by Projection from the camera and the view's size. */
class VisibleRegion(val latLngBounds: LatLngBounds)
