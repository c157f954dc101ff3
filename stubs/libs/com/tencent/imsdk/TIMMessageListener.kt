// Stand-in for the Tencent IM SDK's TIMMessageListener (com.tencent.imsdk): told of new messages on the main
// thread; returning true stops later listeners from hearing them.
package com.tencent.imsdk

fun interface TIMMessageListener {
    fun onNewMessages(msgs: List<TIMMessage>): Boolean
}
