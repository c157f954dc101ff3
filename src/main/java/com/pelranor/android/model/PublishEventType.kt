/*
 * Describes a selectable event category with display assets and a finished flag, and fetches the
 * available categories through Client.api.
 */
package com.pelranor.android.model

import com.pelranor.android.rest.Client
import com.pelranor.android.rest.RetrofitCallback
import retrofit2.Call

class PublishEventType(
    val type: String,
    val name: String,
    val logo: String,
    val publish: String,
    val preview: String,
    val isFinished: Boolean
) {
    companion object {
        /**
         * 获取发布活动所有可选的活动类别
         */
        fun load(callback: (ok: Boolean, data: List<PublishEventType>?, errorMsg: String) -> Unit): Call<*> {
            val call = Client.api.getPublishEventType()

            call.enqueue(RetrofitCallback(callback))

            // Returning the Call lets the caller cancel the pending request.
            return call
        }
    }
}
