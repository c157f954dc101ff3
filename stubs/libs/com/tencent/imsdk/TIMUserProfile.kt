// Stand-in for the Tencent IM SDK's TIMUserProfile (com.tencent.imsdk): a user's nick name and avatar URL.
package com.tencent.imsdk

class TIMUserProfile(val identifier: String, var nickName: String = "", var faceUrl: String? = null)
