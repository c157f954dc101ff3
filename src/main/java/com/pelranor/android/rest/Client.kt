/*
 * Builds the single Retrofit implementation of Api the first time Client.api is read. Every
 * request passes through an interceptor that adds the camelize, platform and version headers, plus
 * the stored token except on the token endpoint. A 401 response reaches the authenticator, which
 * refreshes the token synchronously. It then retries with the new token, or opens LoginActivity
 * and gives up. The Gson converter maps primitive booleans to 1/0 and Dates to a fixed text
 * pattern.
 */
package com.pelranor.android.rest

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.text.format.DateFormat
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.pelranor.android.App
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.User
import androidx.preference.PreferenceManager
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object Client {
    /**
     * lazy is synchronized by default, so the OkHttp client and Retrofit instance are built once
     * and shared by all callers.
     */
    val api: Api by lazy {
        Retrofit.Builder()
            // A setting, so runs can point the app at another backend; paths keep their /api/ prefix
            .baseUrl(System.getProperty("api.base.url", "https://api.service.example/api/"))
            .client(
                OkHttpClient
                    .Builder()
                    .authenticator(object : Authenticator {
                        // OkHttp calls this on a 401 response. Returning null hands that response
                        // to the caller, and returning a request retries it. The retry reuses the
                        // request the interceptor already decorated, so header() replaces its
                        // token instead of adding a second one.
                        override fun authenticate(route: Route?, response: Response): Request? {
                            Log.d("Client", "authenticate: Called")
                            Log.d("Client", "authenticate() called with: route = [${route?.address}], response = [$response]")
                            User.refreshTokenSync().also {
                                Log.i("Authenticator", "new token received: ${it.isNotEmpty()}")
                                // An empty string from refreshTokenSync counts as a failed
                                // refresh.
                                if (it.isEmpty()) {
                                    // App.self is not an Activity, so the new-task flag is needed
                                    // to start LoginActivity from here.
                                    App.self.startActivity(Intent(App.self, LoginActivity::class.java).apply {
                                        flags = FLAG_ACTIVITY_NEW_TASK
                                    })
                                    return null
                                } else {
                                    return response.request.newBuilder().header("token", it).build()
                                }
                            }
                        }
                    })
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(90L, TimeUnit.SECONDS)
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val request = chain.request()
                            val builder = request.newBuilder()
                            // Ask for camelCase keys unless the caller opted out with camelize: 0
                            if (request.headers.contains("camelize" to "0") == false) {
                                builder.addHeader("camelize", "1")
                            }
                            // encodedPath includes the base URL's path, hence the /api/ prefix
                            // here; if the base path changes, this comparison must change with it.
                            if (request.url.encodedPath != "/api/client/v1/token") {
                                // The token is read on every request, so a newly saved token
                                // applies from the next call; with none saved, the header is left
                                // out.
                                PreferenceManager.getDefaultSharedPreferences(App.self).getString("token", null)?.let { token ->
                                    builder.addHeader("token", token)
                                }
                            }
                            builder.addHeader("platform", "Android")
                            // The version is a fixed literal here, not read from the app at
                            // runtime.
                            builder.addHeader("version", "2.0.5")
                            return chain.proceed(builder.build())
                        }
                    })
                    .build()
            ).addConverterFactory(GsonConverterFactory.create(GsonBuilder().registerTypeAdapter(java.lang.Boolean.TYPE, object : TypeAdapter<Boolean>() {
                // Booleans travel as the integers 1 and 0
                override fun write(out: JsonWriter?, value: Boolean?) {
                    // Registered only for the primitive boolean type, so nullable Boolean fields,
                    // which are boxed, keep Gson's default true/false handling.
                    value?.let {
                        if (it) {
                            out?.value(1L)
                        } else {
                            out?.value(0L)
                        }
                    }
                }

                // Any integer other than 1 reads as false; a JSON true, false or null token makes
                // nextInt throw.
                override fun read(reader: JsonReader?): Boolean {
                    return reader!!.nextInt() == 1
                }
            }).registerTypeAdapter(Date::class.java, object : TypeAdapter<Date?>() {
                // Formats in the device's default time zone, in the same pattern read() parses.
                override fun write(out: JsonWriter?, value: Date?) {
                    if (value != null && out != null) {
                        out.value(
                            DateFormat.format("yyyy-MM-dd HH:mm:ss", value).toString()
                        )
                    }
                }

                override fun read(reader: JsonReader?): Date? {
                    return if (reader?.peek() != JsonToken.NULL) {
                        // A fresh SimpleDateFormat per call avoids sharing its mutable state
                        // across threads; text in another shape makes parse throw.
                        return reader?.nextString()?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(it) }
                    } else {
                        // The null token must be consumed so the reader moves past it before null
                        // is returned.
                        reader.nextNull()
                        null
                    }
                }
            }).create())).build().create(Api::class.java)
    }
}
