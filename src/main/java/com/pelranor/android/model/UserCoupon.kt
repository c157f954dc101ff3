/*
 * Describes a coupon held by a user, with nested classes for the coupon itself, the user who
 * issued it and its merchant, as parsed from responses. It also offers calls that query coupons
 * and recheck one coupon's status through Client.api.
 */
package com.pelranor.android.model

import com.google.gson.JsonObject
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback
import java.util.Date

class UserCoupon(
    val userId: String,
    val usedTime: Date?,
    val expireTime: Date?,
    val coupon: Coupon,
    val qrCode: String,
    val userCouponId: String
) {

    /**
     * Identified only by userCouponId. The status arrives as a raw JsonObject, and this instance's
     * fields are not updated.
     */
    fun refreshStatus(callback: (Boolean, JsonObject?, String?) -> Unit) =
        Client.api.validCouponStatus(userCouponId).apply { enqueue(RetrofitCallback(callback)) }

    data class Coupon(
        val name: String,
        val userId: String,
        val description: String,
        val premise: String?,
        val type: String,
        val usedMode: String,
        val userInfo: UserInfo,
        val businessInfo: BusinessInfo
    )

    class UserInfo(
        val headImage: String,
        val userId: String
    )

    class BusinessInfo(
        val businessName: String,
        val businessId: String,
        val businessLogo: String,
        val name: String,
        val address: String,
        val detailedAddress: String
    )

    companion object {

        /**
         * params pass through unchanged as the query map, so the caller chooses the paging and
         * filter keys and their string values.
         */
        fun query(params: Map<String, String>, callback: (Boolean, ListWrapper<UserCoupon>?, String?) -> Unit) =
            Client.api.loadCoupon(params).apply { enqueue(RetrofitCallback(callback)) }
    }
}
