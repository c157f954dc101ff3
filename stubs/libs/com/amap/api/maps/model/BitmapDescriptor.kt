// Stand-in for AMap 3D map SDK: com.amap.api.maps.model.BitmapDescriptor and BitmapDescriptorFactory.
// A descriptor holds a drawable resource or a bitmap; the MapView shows it in the marker's view.
package com.amap.api.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(internal val resId: Int, internal val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resId: Int) = BitmapDescriptor(resId, null)

    @JvmStatic
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(0, bitmap)
}
