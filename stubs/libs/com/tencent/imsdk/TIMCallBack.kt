// Stand-ins for the Tencent IM SDK's result callbacks (com.tencent.imsdk: TIMCallBack, TIMValueCallBack).
package com.tencent.imsdk

interface TIMCallBack {
    fun onError(code: Int, desc: String?)
    fun onSuccess()
}

interface TIMValueCallBack<T> {
    fun onError(code: Int, desc: String?)
    fun onSuccess(data: T?)
}
