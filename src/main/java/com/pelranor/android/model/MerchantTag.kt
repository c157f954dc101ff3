/*
 * Holds a merchant tag with its map style, light values, color and nested child tags, and fetches
 * the full tag list from Client.api.
 */
package com.pelranor.android.model

import com.pelranor.android.rest.Client
import com.pelranor.android.rest.RetrofitCallback
import retrofit2.Call

class MerchantTag(
    val name: String,
    var mapStyleId: String?,
    var light: List<Int>,
    val businessTagId: String,
    val children: List<MerchantTag>,
    var colorCode: String?,
    val parentId: String?
) {
    companion object {
        /**
         * 获取所有的商家标签
         */
        fun loadAll(callback: (ok: Boolean, tags: List<MerchantTag>?, errorMsg: String) -> Unit): Call<*> {
            val call = Client.api.getAllMerchantTags()

            // The request runs asynchronously, and the returned Call lets the caller cancel it.
            call.enqueue(RetrofitCallback(callback))

            return call
        }
    }
}
