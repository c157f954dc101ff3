/*
 * Holds a user's nickname, head image and id, and lets Android pass it between components as a
 * Parcelable.
 */
package com.pelranor.android.model

import android.os.Parcel
import android.os.Parcelable

data class UserInfo(
        val nickName: String?,
        val headImage: String?,
        val userId: String) : Parcelable {
    /**
     * Reads the three strings in the same order writeToParcel writes them; a null userId in the
     * parcel throws here because of the non-null assertion.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nickName)
        parcel.writeString(headImage)
        parcel.writeString(userId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                return UserInfo(parcel)
            }

            override fun newArray(size: Int): Array<UserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
