// Stand-in for the Tencent IM SDK's manager.BaseManager: whether the in-process IM has a logged-in user.
package com.tencent.imsdk.manager

import com.tencent.imsdk.TIMManager

class BaseManager private constructor() {
    val isLogined: Boolean
        get() = TIMManager.getInstance().loginUser != null

    companion object {
        private val instance = BaseManager()

        @JvmStatic
        fun getInstance(): BaseManager = instance
    }
}
