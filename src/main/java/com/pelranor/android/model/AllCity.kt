/*
 * City record parsed by Gson from a bundled JSON asset and carried through Parcels, exposed as a
 * CityModel. fromLocal reads the whole cities.json asset into memory and maps it to a list.
 * writeToParcel and CREATOR must handle the six constructor fields in one order.
 */
package com.pelranor.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.pelranor.android.App

data class AllCity(
   val code: String,
   val name: String,
   val pinyin: String,
   val abbreviation: String,
   val longitude: Double,
   val latitude: Double
) : CityModel, Parcelable {

   /**
    * Set from the JSON key parent_name, not by the constructor.
    */
   @SerializedName("parent_name")
   var parentName: String? = null

   /**
    * First letter of abbreviation, upper-cased: for example "bj" gives "B". An empty abbreviation
    * makes first() throw.
    */
   override val initials get() = abbreviation.first().toUpperCase().toString()

   override val cityName get() = name

   override fun describeContents() = 0

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(code)
      parcel.writeString(name)
      parcel.writeString(pinyin)
      parcel.writeString(abbreviation)
      parcel.writeDouble(longitude)
      parcel.writeDouble(latitude)
   }

   companion object {

      fun fromLocal(): List<AllCity> {
         val input = App.self.assets.open("cities.json")
         val size = input.available()

         // The buffer is sized by available(), filled by a single read call, then decoded as
         // UTF-8.
         val buffer = ByteArray(size)
         input.read(buffer)
         input.close()
         return Gson().fromJson(String(buffer, Charsets.UTF_8), object : TypeToken<List<AllCity>>() {

         }.type)
      }

      @JvmField
      val CREATOR: Parcelable.Creator<AllCity> = object : Parcelable.Creator<AllCity> {

         override fun createFromParcel(source: Parcel): AllCity {
            return AllCity(
               source.readString(),
               source.readString(),
               source.readString(),
               source.readString(),
               source.readDouble(),
               source.readDouble()
            )
         }

         override fun newArray(size: Int): Array<AllCity?> {
            return arrayOfNulls(size)
         }
      }
   }
}
