/*
 * Keeps the instant messaging app id and signature, cached in memory and in default shared
 * preferences. The self getter reads them lazily from preferences, and the setter writes every
 * change through. load fetches fresh values and stores them through self.
 */
package com.pelranor.android.model

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.pelranor.android.App
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.RetrofitCallback

import retrofit2.Call

class IMInfo(val appId: Int, val sig: String) {

    companion object {
        var self: IMInfo? = null
            get() {
                // Rebuilds from preferences only while nothing is cached. An app id of -1 means it
                // is missing, and both keys must be present, or the getter returns null.
                if (field == null) {
                    val appId = PreferenceManager.getDefaultSharedPreferences(App.self).getInt("IMAppId", -1)
                    if (appId != -1) {
                        PreferenceManager.getDefaultSharedPreferences(App.self).getString("IMSig", null)
                            ?.let {
                                field = IMInfo(appId, it)
                            }
                    }
                }
                return field
            }
            set(value) {
                field = value
                // Setting null removes both keys, so the next get also returns null.
                if (value == null) {
                    PreferenceManager.getDefaultSharedPreferences(App.self).run {
                        // By default, core-ktx edit applies the change asynchronously.
                        edit {
                            remove("IMAppId")
                            remove("IMSig")
                        }
                    }
                } else {
                    PreferenceManager.getDefaultSharedPreferences(App.self).run {
                        edit {
                            putInt("IMAppId", value.appId)
                            putString("IMSig", value.sig)
                        }
                    }
                }
            }

        fun load(callback: (Boolean, IMInfo?, String) -> Unit): Call<*> {
            val req = Client.api.loadIMInfo()
            req.enqueue(RetrofitCallback { success, data: IMInfo?, msg ->
                if (success) {
                    // A success with null data still assigns null and clears the stored keys. On
                    // failure the cached value is kept.
                    self = data
                }
                callback(success, data, msg)
            })
            return req
        }
    }
}
