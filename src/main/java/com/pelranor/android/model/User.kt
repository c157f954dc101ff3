/*
 * Models the signed-in account and wraps its REST calls. Each instance or companion method builds
 * a JSON body or query map, enqueues it on Client.api through a RetrofitCallback and returns the
 * Call. The companion's self keeps the current user in memory, backed by the "user" preference.
 * Login checks read that value, logout clears it and refreshInfo rewrites it. Token refresh stores
 * its credentials under separate preference keys.
 */
package com.pelranor.android.model

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.App
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback
import java.io.IOException

class User(
    val userId: String,
    val nickName: String?,
    var mobile: String?,
    val headImage: String?,
    val introduction: String?,
    val score: Int?,
    val businessInfo: Merchant?,
    val focusBusinessCount: Int?
) {

    /**
     * On success it clears self, which also removes the stored "user" entry, before calling
     * App.self.logout(), and then reports to the caller. On failure the cached user stays and only
     * the callback runs.
     */
    fun logout(callback: (Boolean, String?) -> Unit) =
        Client.api.deleteToken().apply {
            enqueue(RetrofitCallback<JsonNull> { success, _, msg ->
                if (success) {
                    self = null
                    App.self.logout()
                }
                callback(success, msg)
            })
        }

    /**
     * Sends this user's id with the new mobile and code under bind_mode "weixin". The result is
     * not written into self, so isLogin only changes once self is refreshed or set.
     */
    fun bindMobile(mobile: String, validateCode: String, callback: (Boolean, JsonObject?, String?) -> Unit) =
        Client.api.bindMobile(JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("mobile", mobile)
            addProperty("bind_mode", "weixin")
            addProperty("validate_code", validateCode)
        }).apply {
            enqueue(RetrofitCallback(callback))
        }

    /**
     * Paging values go out as strings alongside this user's id, and the callback receives a
     * ListWrapper of Merchant.
     */
    fun followList(page: Int, pageSize: Int, callback: (Boolean, ListWrapper<Merchant>?, String?) -> Unit) =
        Client.api.loadFollow(mapOf(Pair("page", page.toString()), Pair("page_size", pageSize.toString()), Pair("user_id", userId))).apply {
            enqueue(RetrofitCallback(callback))
        }

    fun deleteFollow(businessId: String, callback: (Boolean, JsonNull?, String?) -> Unit) =
        Client.api.deleteFollow(JsonObject().apply {
            addProperty("business_id", businessId)
        }).apply {
            enqueue(RetrofitCallback<JsonNull>(callback))
        }

    /**
     * Keyed by the merchant id, not userId, so businessInfo must be non-null. For a user without
     * merchant info the !! throws before any request is built.
     */
    fun fansList(page: Int, pageSize: Int, callback: (Boolean, ListWrapper<User>?, String?) -> Unit) =
        Client.api.loadFans(mapOf(Pair("page", page.toString()), Pair("page_size", pageSize.toString()), Pair("business_id", businessInfo!!.businessId))).apply {
            enqueue(RetrofitCallback(callback))
        }

    /**
     * The userId parameter shadows the property, so the body carries the fan's id passed in, not
     * this user's.
     */
    fun removeFans(userId: String, callback: (Boolean, JsonNull?, String?) -> Unit) =
        Client.api.removeFan(JsonObject().apply { addProperty("user_id", userId) }).apply {
            enqueue(RetrofitCallback<JsonNull>(callback))
        }

    /**
     * The blocked fan's id goes under "black_user_id" and comes from the parameter, not the
     * property.
     */
    fun blockFans(userId: String, callback: (Boolean, JsonNull?, String?) -> Unit) =
        Client.api.blockFan(JsonObject().apply { addProperty("black_user_id", userId) }).apply {
            enqueue(RetrofitCallback<JsonNull>(callback))
        }

    companion object {

        // Current user, cached in memory and persisted as JSON in the default preferences
        var self: User? = null
            get() {
                // Loads lazily: with nothing cached it parses the stored "user" JSON. If no entry
                // exists, field stays null and preferences are read again on the next access.
                if (field == null) PreferenceManager.getDefaultSharedPreferences(App.self).getString("user", null)?.also {
                    field = Gson().fromJson<User>(it, User::class.java)
                }
                return field
            }
            set(value) {
                // Writes through, updating the in-memory value and the stored JSON together. Null
                // removes the entry, so the cached user outlives a process restart.
                field = value
                if (value == null) {
                    PreferenceManager.getDefaultSharedPreferences(App.self).edit {
                        remove("user")
                    }
                } else {
                    PreferenceManager.getDefaultSharedPreferences(App.self).edit {
                        putString("user", Gson().toJson(value))
                    }
                }
            }

        /**
         * Login depends on a non-empty mobile, not merely on a cached user. A self whose mobile is
         * null or "" counts as not logged in.
         */
        fun isLogin() = !self?.mobile.isNullOrEmpty()

        val notLogin get() = !isLogin()

        /**
         * Neither login overload stores self. The callback gets the raw JsonObject, so a caller
         * must follow with refreshInfo or set self itself.
         */
        fun login(mobile: String, validCode: String, callback: (Boolean, JsonObject?, String?) -> Unit) =
            Client.api.loginBy(JsonObject().apply {
                addProperty("mobile", mobile)
                addProperty("validate_code", validCode)
                addProperty("mode", "mobileValidateCode")
            }).apply { enqueue(RetrofitCallback(callback)) }

        fun login(code: String, callback: (Boolean, JsonObject?, String?) -> Unit) =
            Client.api.loginBy(JsonObject().apply {
                addProperty("weixin_code", code)
                addProperty("mode", "weixin")
            }).apply { enqueue(RetrofitCallback(callback)) }

        /**
         * On success self is replaced by the returned user and persisted. The optional after hook
         * receives only the success flag.
         */
        fun refreshInfo(after: ((Boolean) -> Unit)? = null) = Client.api.userInfo().apply {
            enqueue(RetrofitCallback { success, user: User?, _ ->
                if (success) self = user
                after?.invoke(success)
            })
        }

        /**
         * Blocks on execute() in the caller's thread, so it must not run on the main thread.
         * Network errors propagate as IOException.
         */
        @Throws(IOException::class)
        fun refreshTokenSync(): String {
            // Stays "" when the response is unsuccessful, so the caller gets an empty token and
            // the stored credentials are left unchanged.
            var result = ""
            val response = Client.api.refreshToken(JsonObject().apply {
                // Credentials come from the separate "userId" and "tokenPassword" keys, not from
                // self.
                addProperty("user_id", PreferenceManager.getDefaultSharedPreferences(App.self).getString("userId", null))
                addProperty("token_password", PreferenceManager.getDefaultSharedPreferences(App.self).getString("tokenPassword", null))
                addProperty("mode", "tokenPassword")
            }).execute()
            if (response.isSuccessful) PreferenceManager.getDefaultSharedPreferences(App.self).edit {
                // A successful response must carry a body with data holding userId and token, or
                // the !! and get calls throw. tokenPassword alone may be absent.
                response.body()!!.data!!.let {
                    val userId = it.get("userId").asString
                    result = it.get("token").asString
                    val tokenPassword = it.get("tokenPassword")?.asString
                    putString("userId", userId)
                    putString("token", result)
                    putString("tokenPassword", tokenPassword)
                }
            }
            return result
        }

        /**
         * The caller builds the whole update body, and self is not refreshed afterwards.
         */
        fun updateInfo(jsonObject: JsonObject, callback: (Boolean, JsonNull?, String?) -> Unit) =
             Client.api.updateUserInfo(jsonObject).apply {
                enqueue(RetrofitCallback(callback))
            }
    }
}
