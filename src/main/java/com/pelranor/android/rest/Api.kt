/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which Client.api turns into a
 * working implementation. Every path is relative to that base URL, and every request passes
 * through Client's interceptor, which adds the camelize, token, platform and version headers. Each
 * method returns a Call that does nothing until the caller executes or enqueues it. Its body
 * deserialises to Result around the payload, which is a model, a ListWrapper page, raw Gson JSON,
 * or JsonNull where no data comes back. Callers build the JsonObject bodies and the string query
 * maps, so field names are not checked here.
 */
package com.pelranor.android.rest

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.model.Comment
import com.pelranor.android.model.DefaultTagId
import com.pelranor.android.model.Event
import com.pelranor.android.model.IMInfo
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.MerchantTag
import com.pelranor.android.model.Moment
import com.pelranor.android.model.OssResource
import com.pelranor.android.model.PublishEventType
import com.pelranor.android.model.User
import com.pelranor.android.model.UserCoupon
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface Api {

    /**
     * Shares its path with refreshToken and deleteToken; the interceptor sends no stored token
     * header for any request to this path, whatever the method.
     */
    @POST("client/v1/token")
    fun loginBy(@Body json: JsonObject): Call<Result<JsonObject>>

    /**
     * Same method and path as loginBy; only the body the caller builds tells the two apart.
     */
    @POST("client/v1/token")
    fun refreshToken(@Body json: JsonObject): Call<Result<JsonObject>>

    @DELETE("client/v1/token")
    fun deleteToken(): Call<Result<JsonNull>>

    @GET("common/v1/init")
    fun initialInfo(): Call<Result<InitializeInfo>>

    @GET("common/v1/im")
    fun loadIMInfo(): Call<Result<IMInfo>>

    @GET("client/v1/user")
    fun userInfo(): Call<Result<User>>

    @PATCH("client/v1/user")
    fun updateUserInfo(@Body json: JsonObject): Call<Result<JsonNull>>

    /**
     * GET with the number as a query; the PUT below on the same path takes a JSON body and returns
     * a JsonObject payload.
     */
    @GET("common/v1/validate_code")
    fun validateCode(@Query("mobile") mobile: String): Call<Result<JsonNull>>

    @PUT("common/v1/validate_code")
    fun validateSMSCode(@Body body: JsonObject): Call<Result<JsonObject>>

    /**
     * QueryMap values are strings, so callers convert numbers such as coordinates or page indexes
     * before passing them.
     */
    @GET("client/v1/business/range")
    fun nearByMerchant(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business/pagination")
    fun searchMerchant(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business/city")
    fun cityMerchantCount(@Query("city") city: String): Call<Result<JsonObject>>

    @GET("client/v1/business")
    fun getMerchantInfo(@Query("business_id") id: String): Call<Result<Merchant>>

    /**
     * JsonElement accepts any JSON shape in the payload (object, array or null), leaving
     * interpretation to the caller.
     */
    @GET("client/v1/business/audit/business_info")
    fun queryMerchantPendingInfo(@Query("business_id") businessId: String): Call<Result<JsonElement>>

    @GET("client/v1/business/focus/pagination")
    fun loadFollow(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Merchant>>>

    @GET("client/v1/business/fans/pagination")
    fun loadFans(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<User>>>

    @GET("client/v1/dynamic/pagination")
    fun loadMoment(@QueryMap map: Map<String, String>): Call<Result<ListWrapper<Moment>>>

    @POST("client/v1/blacklist")
    fun blockFan(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/business/fans", hasBody = true)
    fun removeFan(@Body body: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/business/focus")
    fun followMerchant(@Body body: JsonObject): Call<Result<JsonNull>>

    /**
     * Declares the same request as unFollowMerchant below: DELETE with a body to
     * client/v1/business/focus.
     */
    @HTTP(method = "DELETE", path = "client/v1/business/focus", hasBody = true)
    fun deleteFollow(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/business/focus", hasBody = true)
    fun unFollowMerchant(@Body body: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/business")
    fun editMerchant(@Body json: JsonObject): Call<Result<JsonNull>>

    @Multipart
    @POST
    fun uploadMultiImages(@Url url: String, @Part files: List<MultipartBody.Part>): Call<Result<List<OssResource>>>

    @POST("client/v1/business/certification")
    fun applyCertification(@Body body: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/city_partner")
    fun applyCityPartner(@Body body: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/business")
    fun applyJoin(@Body json: JsonObject): Call<Result<JsonNull>>

    /**
     * Uses the v2 tag endpoints, like getAllMerchantTags, while the rest of the API is on v1.
     */
    @GET("client/v2/business_tag/city")
    fun defaultMerchantTag(@Query("city") city: String): Call<Result<DefaultTagId>>

    @GET("client/v2/business_tag")
    fun getAllMerchantTags(): Call<Result<List<MerchantTag>>>

    @PATCH("client/v1/business/service_tags")
    fun updateMerchantTags(@Body json: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/activities/is_business_top")
    fun toggleEventStickTop(@Body body: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/activities/collect_works/show_collect")
    fun toggleShowEventCollect(@Body body: JsonObject): Call<Result<JsonNull>>

    @PATCH("client/v1/activities/collect_works/show_result")
    fun toggleShowEventResult(@Body body: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/activities/recommend/date")
    fun loadDisableSpreadDate(@QueryMap queryMap: Map<String, String>): Call<Result<JsonObject>>

    @GET("client/v1/activities/recommend/datetime")
    fun loadSelectedSpreadTime(@QueryMap queryMap: Map<String, String>): Call<Result<JsonObject>>

    @POST("client/v1/activities/recommend")
    fun newSpreadTime(@Body body: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/activities/type")
    fun getPublishEventType(): Call<Result<List<PublishEventType>>>

    @GET("client/v1/activities/recommend")
    fun recommendEvent(
        @Query("city") city: String,
        @Query("business_tag_id") tagId: String? = null
    ): Call<Result<List<Event>>>

    @POST("client/v1/activities/collection")
    fun collectEvent(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/activities/collection", hasBody = true)
    fun deleteCollectEvent(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/activities", hasBody = true)
    fun delEvent(@Body json: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/uninterested/activities", hasBody = true)
    fun eventNotInterest(@Body body: JsonObject): Call<Result<JsonNull>>

    /**
     * Event pages come back wrapped in ListWrapper, while recommendEvent above returns a bare
     * list.
     */
    @GET("client/v1/activities/pagination")
    fun loadEvent(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<Event>>>

    /**
     * The payload is a plain list of strings rather than model objects.
     */
    @GET("client/v1/report/type")
    fun loadReportType(): Call<Result<List<String>>>

    @POST("client/v1/report")
    fun report(@Body json: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/dynamic/comment")
    fun postComment(@Body json: JsonObject): Call<Result<JsonNull>>

    @GET("client/v1/dynamic/comment/pagination")
    fun loadComments(@QueryMap query: Map<String, String>): Call<Result<ListWrapper<Comment>>>

    @POST("client/v1/dynamic")
    fun publishMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/dynamic", hasBody = true)
    fun deleteMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/dynamic/collection")
    fun collectMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/dynamic/collection", hasBody = true)
    fun deleteCollectMoment(@Body body: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/uninterested/dynamic", hasBody = true)
    fun dynamicNotInterest(@Body body: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/feedback")
    fun feedback(@Body body: JsonObject): Call<Result<JsonNull>>

    /**
     * Paired with lightOffMoment, which undoes it with DELETE on the same path and a body.
     */
    @POST("client/v1/dynamic/like")
    fun lightUpMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @HTTP(method = "DELETE", path = "client/v1/dynamic/like", hasBody = true)
    fun lightOffMoment(@Body json: JsonObject): Call<Result<JsonNull>>

    @POST("client/v1/user/mobile")
    fun bindMobile(@Body body: JsonObject): Call<Result<JsonObject>>

    /**
     * The single-coupon check below takes user_coupon_id as a query and returns raw JSON.
     */
    @GET("client/v1/user_coupon/pagination")
    fun loadCoupon(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<UserCoupon>>>

    @GET("client/v1/user_coupon")
    fun validCouponStatus(@Query("user_coupon_id") couponId: String) : Call<Result<JsonObject>>

    @GET("client/v1/business_background/pagination")
    fun fetchMerchantRecommendWallpaper(@QueryMap queryMap: Map<String, String>): Call<Result<ListWrapper<OssResource>>>
}
