/*
 * Holds a city's default business tag id and its parent tag id; query fetches them asynchronously
 * and returns the Call so the caller can cancel it.
 */
package com.pelranor.android.model

import com.pelranor.android.rest.Client
import com.pelranor.android.rest.RetrofitCallback

import retrofit2.Call

data class DefaultTagId(val cityDefaultBusinessTagId: String, val cityDefaultParentBusinessTagId: String) {
    companion object {
        fun query(city: String, callback: (Boolean, DefaultTagId?, String) -> Unit): Call<*> {
            val req = Client.api.defaultMerchantTag(city)
            req.enqueue(RetrofitCallback(callback))
            return req
        }
    }
}
