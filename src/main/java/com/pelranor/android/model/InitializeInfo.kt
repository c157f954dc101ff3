/*
 * Fetches the app's startup configuration from the server and keeps it both in memory and in the
 * default preferences. load enqueues the request, and on success assigns the result to self, whose
 * setter writes it as Gson JSON. If App has no wxApi yet, load also builds one with WXAPIFactory.
 * The getter lazily restores the stored copy whenever the in-memory field is null.
 */
package com.pelranor.android.model

import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.pelranor.android.App
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.RetrofitCallback
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import retrofit2.Call

class InitializeInfo(
    val weixinAppId: String,
    val ossOption: OssOption,
    val light: Light,
    val hotCity: List<AllCity>?,
    val h5: H5,
    val imNotice: List<String>,
    val businessCertificationScore:Int,
    val recommendScore:Int
) {
    companion object {
        // Backed by the default shared preferences under "initializeInfo"
        var self: InitializeInfo? = null
            get() {
                // Preferences are read only while the field is null; once a value is held, reads
                // skip storage entirely.
                if (field == null) {
                    val str =
                        PreferenceManager.getDefaultSharedPreferences(App.self)
                            .getString("initializeInfo", null)
                    if (str != null) {
                        field = Gson().fromJson(
                            str,
                            InitializeInfo::class.java
                        )
                    }
                }
                return field
            }
            set(value) {
                field = value
                // Assigning null clears both the field and the stored entry, so the getter cannot
                // bring old data back.
                if (value == null) {
                    val editor =
                        PreferenceManager.getDefaultSharedPreferences(App.self)
                            .edit()
                    editor.remove("initializeInfo")
                    editor.apply()
                } else {
                    val editor =
                        PreferenceManager.getDefaultSharedPreferences(App.self)
                            .edit()
                    editor.putString("initializeInfo", Gson().toJson(field))
                    editor.apply()
                }
            }

        fun load(after: ((Boolean) -> Unit)? = null): Call<*> {
            val call = Client.api.initialInfo()
            call.enqueue(RetrofitCallback { success, data: InitializeInfo?, _ ->
                if (success && data != null) {
                    self = data
                    // This guard keeps the API object created and registered only once, using the
                    // first app id received; later responses never replace it.
                    if (App.self.wxApi == null) {
                        val wxApi = WXAPIFactory.createWXAPI(App.self, data.weixinAppId)
                        wxApi.registerApp(data.weixinAppId)
                        App.self.wxApi = wxApi
                    }
                }
                // after gets the raw success flag, so it can see true even when data was null and
                // self was left unchanged.
                after?.invoke(success)
            })
            return call
        }
    }

    data class OssOption(val domain: String, val appId: String, val appSecret: String, val project:String)
    data class Light(val dynamicLight: List<Int>)
    data class H5(val privacy: String,val service: String)
}
