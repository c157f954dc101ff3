/*
 * Immutable business location record that can be written to a Parcel and rebuilt from one.
 * writeToParcel and CREATOR handle the same six fields in the same order, latitude before
 * longitude, so changing one side means changing the other.
 */
package com.pelranor.android.model

import android.os.Parcel
import android.os.Parcelable

data class BusinessInfo(
        val name: String,
        val businessId: String,
        val address: String,
        val detailedAddress: String,
        val latitude: Double,
        val longitude: Double
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(businessId)
        parcel.writeString(address)
        parcel.writeString(detailedAddress)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BusinessInfo> = object : Parcelable.Creator<BusinessInfo> {
            // Reads the strings and doubles back in exactly the order writeToParcel wrote them;
            // any mismatch would shift every later field.
            override fun createFromParcel(source: Parcel): BusinessInfo {
                return BusinessInfo(
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readDouble(),
                        source.readDouble()
                )
            }

            override fun newArray(size: Int): Array<BusinessInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
