// Stand-in for the Tencent IM SDK's TIMConversationType (com.tencent.imsdk): only the C2C type the app uses.
package com.tencent.imsdk

enum class TIMConversationType { C2C }
