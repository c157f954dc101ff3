/*
 * Receives the IM SDK's result of marking notices as read, and only logs the success or the error
 * code and description.
 */
package com.pelranor.android.dashboard.ui.follow

import android.util.Log
import com.tencent.imsdk.TIMCallBack

class MomentReadMessageCallback : TIMCallBack {

    override fun onSuccess() {
        Log.d("FollowFragment", "notice_dynamic setReadMessage onSuccess() called")
    }

    override fun onError(code: Int, desc: String?) {
        Log.d("FollowFragment", "notice_dynamic setReadMessage onError() called with: p0 = [$code], p1 = [$desc]")
    }
}
