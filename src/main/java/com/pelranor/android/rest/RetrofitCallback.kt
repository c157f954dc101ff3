package com.pelranor.android.rest

import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Turns a Result into one callback (success, data, msg). On failure data is null and msg is the
 * server's message, else the HTTP message or the exception text. A cancelled call gets no callback,
 * since screens cancel their calls when their views are gone.
 */
class RetrofitCallback<T>(private val callback: (Boolean, T, String) -> Unit) : Callback<Result<T>> {

    override fun onResponse(call: Call<Result<T>>, response: Response<Result<T>>) {
        if (call.isCanceled) return
        val body = response.body()
        if (response.isSuccessful && body != null && body.code == 0) {
            @Suppress("UNCHECKED_CAST")
            callback(true, body.data as T, body.msg ?: "")
        } else {
            val msg = body?.msg ?: try {
                JsonParser.parseString(response.errorBody()?.string()).asJsonObject.get("msg").asString
            } catch (e: Exception) {
                null
            } ?: response.message()
            @Suppress("UNCHECKED_CAST")
            callback(false, null as T, msg)
        }
    }

    override fun onFailure(call: Call<Result<T>>, t: Throwable) {
        if (call.isCanceled) return
        @Suppress("UNCHECKED_CAST")
        callback(false, null as T, t.message ?: t.toString())
    }
}
