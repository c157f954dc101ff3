// Stand-in for the Tencent IM SDK's utils.IMFunc: the device-brand check the app calls (from android.os.Build).
package com.tencent.imsdk.utils

import android.os.Build

object IMFunc {
    @JvmStatic
    fun isBrandXiaoMi(): Boolean =
        "xiaomi".equals(Build.BRAND, ignoreCase = true) || "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
}
