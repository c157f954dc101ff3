package com.pelranor.android.model

/**
 * Minimal city contract: an initial letter and a display name.
 */
interface CityModel {
   fun getInitials(): String
   fun getCityName(): String
}
