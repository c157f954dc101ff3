// Part of the AMap search stand-in (no counterpart in the SDK): the place list GeocodeSearch and the map's
// my-location city read. It is gazetteer.json beside this file, read from the class path
// (com/amap/api/services/geocoder/gazetteer.json) or, failing that, from stubs/libs under the working directory.
package com.amap.api.services.geocoder

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStreamReader

internal class Place(
    val name: String,
    val level: String,
    val province: String,
    val city: String,
    val district: String,
    val cityCode: String,
    val adcode: String,
    val lat: Double,
    val lng: Double
) {
    fun formatAddress() = listOf(province, city, district).distinct().filter { it.isNotEmpty() }.joinToString("")
    fun distanceTo(lat: Double, lng: Double) = AMapUtils.calculateLineDistance(LatLng(this.lat, this.lng), LatLng(lat, lng))
}

internal object Gazetteer {
    private const val PATH = "com/amap/api/services/geocoder/gazetteer.json"

    val places: List<Place> by lazy {
        val stream = Gazetteer::class.java.classLoader?.getResourceAsStream(PATH)
            ?: File("stubs/libs/$PATH").takeIf { it.isFile }?.inputStream()
            ?: return@lazy emptyList<Place>()
        InputStreamReader(stream, Charsets.UTF_8).use {
            Gson().fromJson<List<Place>>(it, object : TypeToken<List<Place>>() {}.type)
        }
    }

    /** Bare name: 广州市 -> 广州, 浦东新区 -> 浦东新. */
    private fun bare(name: String) = name.trim().removeSuffix("市").removeSuffix("区").removeSuffix("县").removeSuffix("省")

    /** Places the text names, most specific first (a district before its city, longer names first). */
    fun byName(text: String, city: String?): List<Place> {
        val query = bare(text)
        if (query.isEmpty()) return emptyList()
        return places
            .filter { city.isNullOrEmpty() || bare(it.city) == bare(city) || it.cityCode == city || it.adcode == city }
            .filter { bare(it.name).let { name -> text.contains(name) || (query.length >= 2 && name.contains(query)) } }
            .sortedWith(compareByDescending<Place> { it.level == "district" }.thenByDescending { it.name.length })
    }

    fun nearest(lat: Double, lng: Double) = places.minByOrNull { it.distanceTo(lat, lng) }

    fun nearestCity(lat: Double, lng: Double) = places.filter { it.level == "city" }.minByOrNull { it.distanceTo(lat, lng) }
}
