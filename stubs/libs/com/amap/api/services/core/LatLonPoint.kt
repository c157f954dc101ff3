// Stand-in for AMap search SDK: com.amap.api.services.core.LatLonPoint and PoiItem (Parcelable, as the
// app passes a PoiItem through an Intent).
package com.amap.api.services.core

import android.os.Parcel
import android.os.Parcelable

class LatLonPoint(var latitude: Double, var longitude: Double) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun toString() = "$latitude,$longitude"

    companion object CREATOR : Parcelable.Creator<LatLonPoint> {
        override fun createFromParcel(source: Parcel) = LatLonPoint(source.readDouble(), source.readDouble())
        override fun newArray(size: Int) = arrayOfNulls<LatLonPoint>(size)
    }
}

class PoiItem(val poiId: String?, val latLonPoint: LatLonPoint, val title: String?, val snippet: String?) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(poiId)
        dest.writeParcelable(latLonPoint, flags)
        dest.writeString(title)
        dest.writeString(snippet)
    }

    companion object CREATOR : Parcelable.Creator<PoiItem> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(source: Parcel) = PoiItem(
            source.readString(),
            source.readParcelable(LatLonPoint::class.java.classLoader)!!,
            source.readString(),
            source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<PoiItem>(size)
    }
}
