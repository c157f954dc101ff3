/*
 * Merchant holds a business profile read from the server, and its companion and instance methods
 * wrap endpoints on Client.api. Each method builds the request arguments as a string map, a JSON
 * body or an id, then enqueues the call asynchronously through a RetrofitCallback that wraps the
 * caller's lambda. The lambda's payload type follows the endpoint, from Merchant and ListWrapper
 * lists to JsonObject, JsonElement or JsonNull. Every method returns the enqueued Call, so the
 * request is already running when the caller gets it and can be cancelled through it. Instance
 * methods take their target from businessId, which is also the sole basis of equality.
 */
package com.pelranor.android.model

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback
import retrofit2.Call

/**
 * Identity rests on businessId alone, so two instances that differ in mutable fields such as
 * isFans or address still compare equal and collapse to one entry in sets and map keys.
 */
class Merchant(
    val businessId: String,
    val name: String,
    var address: String,
    var detailedAddress: String,
    val longitude: Double,
    val latitude: Double,
    val insideEnvs: List<OssResource>,
    val outsideEnvs: List<OssResource>,
    var mobile: String,
    val auditStatus: Int,
    val userInfo: User,
    val serviceTags: List<ServiceTag>?,
    val businessTags: List<MerchantTag>?,
    val fansCount: Int?,
    val light: Int,
    var isFans: Boolean,
    var isFocus: Boolean,
    var startTime: String?,
    var endTime: String?,
    var background: String?,
    var city: String,
    var certification: Certification?,
    val qrCode: String?) {

    data class ServiceTag(val name: String)

    data class Certification(
        val businessCertificationId: String,
        val businessCertificationOrderId: String,
        val auditStatus: Int,
        val name: String,
        val legalPerson: String,
        val legalPersonName: String,
        val legalPersonMobile: String,
        val businessLicense: String,
        val businessLicenseAddress: String,
        val businessLicenseNo: String,
        val businessLicenseTime: String
    )

    companion object {
        /**
         * Both coordinate pairs get the same values: the search centre and the user position are
         * sent alike. Double.toString and Float.toString format the numbers, so a latitude of 39.9
         * becomes "39.9" and a range of 5f becomes "5.0".
         */
        fun nearbyList(
            businessTagId: String,
            longitude: Double,
            latitude: Double,
            range: Float,
            callback: (Boolean, ListWrapper<Merchant>?, String) -> Unit): Call<*> {
            val call = Client.api.nearByMerchant(
                mapOf(
                    Pair("longitude", longitude.toString()),
                    Pair("latitude", latitude.toString()),
                    Pair("range", range.toString()),
                    Pair("business_tag_id", businessTagId),
                    Pair("user_longitude", longitude.toString()),
                    Pair("user_latitude", latitude.toString())
                )
            )
            // Enqueueing before returning means the request is already in flight when the caller
            // receives the Call, and cancelling it is the only way to stop the callback.
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The endpoint and parameters match nearbyList, plus is_top set to "1"; this extra flag is
         * the only difference in the request.
         */
        fun topList(
            businessTagId: String,
            longitude: Double,
            latitude: Double,
            range: Float,
            callback: (Boolean, ListWrapper<Merchant>?, String) -> Unit): Call<*> {
            val call =
                Client.api.nearByMerchant(
                    mapOf(
                        Pair("longitude", longitude.toString()),
                        Pair("latitude", latitude.toString()),
                        Pair("range", range.toString()),
                        Pair("business_tag_id", businessTagId),
                        Pair("user_longitude", longitude.toString()),
                        Pair("user_latitude", latitude.toString()),
                        Pair("is_top", "1")
                    )
                )
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The JSON body goes to the endpoint as given, with no fields added or checked here; the
         * callback's payload is typed JsonNull, so only the flag and message carry information.
         */
        fun applyJoin(jsonObject: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit) : Call<*> {
            val call = Client.api.applyJoin(jsonObject)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun getInfo(id: String, callback: (Boolean, Merchant?, String) -> Unit) : Call<*> {
            val call = Client.api.getMerchantInfo(id)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * As with applyJoin, the caller must fill the body, since this method adds no businessId.
         */
        fun updateBasicInfo(jsonObject: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit) : Call<*> {
            val call = Client.api.editMerchant(jsonObject)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The page size is fixed at 10 and cannot be changed by the caller; page is sent as a
         * decimal string.
         */
        fun search(name: String, page: Int, callback: (Boolean, ListWrapper<Merchant>?, String) -> Unit) : Call<*> {
            val call = Client.api.searchMerchant(mapOf(Pair("name", name), Pair("page", page.toString()), Pair("page_size", "10")))
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun cityCount(city: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
            val call = Client.api.cityMerchantCount(city)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The sort value "sort,desc" is a single parameter naming a field and a direction, passed
         * as it stands.
         */
        fun recommendedWallpaper(page: Int, pageSize: Int, callback: (Boolean, ListWrapper<OssResource>?, String) -> Unit): Call<*> {
            val call = Client.api.fetchMerchantRecommendWallpaper(mapOf(
                Pair("page", page.toString()),
                Pair("page_size", pageSize.toString()),
                Pair("sort", "sort,desc")
            ))
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun applyCertification(body: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
            val call = Client.api.applyCertification(body)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }

    fun updateTags(jsonObject: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val call = Client.api.updateMerchantTags(jsonObject)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun follow(callback: (Boolean, JsonNull?, String) -> Unit) : Call<*> {
        // The body holds only business_id, taken from this instance; isFans is left unchanged here
        // and the caller must update it.
        val call = Client.api.followMerchant(JsonObject().apply {
            addProperty("business_id", businessId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun unFollow(callback: (Boolean, JsonNull?, String) -> Unit) : Call<*> {
        val call = Client.api.unFollowMerchant(JsonObject().apply {
            addProperty("business_id", businessId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun queryPendingInfo(callback: (Boolean, JsonElement?, String) -> Unit): Call<*> {
        val call = Client.api.queryMerchantPendingInfo(businessId)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Comparing javaClass rather than using an is-check means an instance of a subclass never
     * equals a plain Merchant, even with the same businessId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Merchant
        return businessId == other.businessId
    }

    /**
     * The hash comes from the same field as equals, so equal merchants always hash alike.
     */
    override fun hashCode(): Int {
        return businessId.hashCode()
    }
}
