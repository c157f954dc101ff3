// Stand-in for PictureSelector: com.luck.picture.lib.entity.LocalMedia, one picked picture or video.
// path: the file; cutPath: the cropped file (set only when cropping was asked; the stand-in does not crop,
// so it is the file itself); compressPath: free for the app; pictureType: the MIME type ("image/jpeg").
// The properties are Java-typed (String!) as the library's getters are, so the app may treat them as
// nullable or not.
package com.luck.picture.lib.entity

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KProperty

class LocalMedia() : Parcelable {
    var path by JavaString()
    var cutPath by JavaString()
    var compressPath by JavaString()
    var pictureType by JavaString()

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(cutPath)
        dest.writeString(compressPath)
        dest.writeString(pictureType)
    }

    override fun toString() = "LocalMedia(path=$path, cutPath=$cutPath, pictureType=$pictureType)"

    companion object CREATOR : Parcelable.Creator<LocalMedia> {
        override fun createFromParcel(source: Parcel) = LocalMedia().apply {
            path = source.readString()
            cutPath = source.readString()
            compressPath = source.readString()
            pictureType = source.readString()
        }

        override fun newArray(size: Int) = arrayOfNulls<LocalMedia>(size)
    }
}

/** A String property whose type is the platform type String!, like a Java getter's. */
internal class JavaString {
    private val value = AtomicReference<String>()
    operator fun getValue(thisRef: Any?, property: KProperty<*>) = value.get()
    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: String?) = value.set(newValue)
}
