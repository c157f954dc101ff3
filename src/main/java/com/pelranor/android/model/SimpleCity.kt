/*
 * A minimal CityModel implementation that holds only a city's initials and name.
 */
package com.pelranor.android.model

data class SimpleCity(
    override val initials: String, override val cityName: String
) : CityModel
