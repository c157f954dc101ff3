/*
 * Wraps Api calls that belong to no model: SMS codes, uploads, report types, reports, feedback and
 * city partner applications. Every method builds its call on Client.api, enqueues it with a
 * RetrofitCallback around the caller's callback, and returns it so the screen can cancel it.
 * Callbacks typed with JsonNull expect no payload, and only the success flag and message are used.
 */
package com.pelranor.android.rest

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.OssResource
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import java.io.File
import java.net.URLConnection

/**
 * The calls that belong to no model: SMS codes, uploads, reports, feedback and city partners.
 * Each returns the enqueued call so the caller can cancel it.
 */
object CommonApi {

    /**
     * Only the mobile number is sent, as the request argument.
     */
    fun requestValidateCode(mobile: String, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val call = Client.api.validateCode(mobile)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun validateSMSCode(mobile: String, code: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        // The body pairs the mobile number with the code under validate_code.
        val call = Client.api.validateSMSCode(JsonObject().apply {
            addProperty("mobile", mobile)
            addProperty("validate_code", code)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Uploads the files in one multipart request to the storage named by ossOption; the results
     * come back in the order of the paths.
     */
    fun uploadImages(paths: List<String>, callback: (Boolean, List<OssResource>?, String) -> Unit): Call<*> {
        // The upload url is built from the storage domain and project. A null ossOption puts the
        // text null in both places.
        val oss = InitializeInfo.self?.ossOption
        val url = "${oss?.domain}/api/common/v1/oss/${oss?.project}/upload"
        // Each path becomes a part named files, carrying the file's name. Its content type is
        // guessed from the extension, for example a.jpg gives image/jpeg; an unknown extension
        // gives no media type.
        val parts = paths.map {
            val file = File(it)
            MultipartBody.Part.createFormData("files", file.name,
                file.asRequestBody(URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull()))
        }
        // The complete upload url is passed to the api method together with all the parts.
        val call = Client.api.uploadMultiImages(url, parts)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun loadReportType(callback: (Boolean, List<String>?, String) -> Unit): Call<*> {
        val call = Client.api.loadReportType()
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun report(body: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val call = Client.api.report(body)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun feedback(body: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val call = Client.api.feedback(body)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun applyCityPartner(name: String, mobile: String, city: String, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        // The three fields are sent as name, mobile and city keys in one JSON body.
        val call = Client.api.applyCityPartner(JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
            addProperty("city", city)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }
}
