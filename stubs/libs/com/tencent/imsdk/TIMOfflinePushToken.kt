// Stand-in for the Tencent IM SDK's TIMOfflinePushToken (com.tencent.imsdk): a push certificate id and a device token.
package com.tencent.imsdk

data class TIMOfflinePushToken(val businessId: Long, val token: String)
