/*
 * Minimal contract for a city entry: a display name and initials.
 */
package com.pelranor.android.model

interface CityModel {
   val initials: String
   val cityName: String
}
