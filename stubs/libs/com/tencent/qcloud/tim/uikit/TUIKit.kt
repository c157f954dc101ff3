// Stand-in for TUIKit's entry object (com.tencent.qcloud.tim.uikit.TUIKit), written from the app's calls; not TUIKit.
// Sits on the IM stand-in (com.tencent.imsdk.TIMManager): init, login, and the IMEventListeners, which hear
// TIMManager.getInstance().forceOffline(). Callbacks run on the main thread.
package com.tencent.qcloud.tim.uikit

import android.content.Context
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.base.IMEventListener
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the application context and app id, relays TIMManager's force-offline event to the
 * registered listeners, and passes login on to TIMManager; this stub ignores the configs argument.
 */
object TUIKit {
    private val listeners = CopyOnWriteArrayList<IMEventListener>()
    private val forceOffline = Runnable { listeners.forEach { it.onForceOffline() } }

    var appContext: Context? = null
        private set
    var sdkAppId: Int = 0
        private set

    @JvmStatic
    fun init(context: Context, sdkAppId: Int, configs: TUIKitConfigs) {
        appContext = context.applicationContext
        this.sdkAppId = sdkAppId
        TIMManager.getInstance().forceOfflineListeners.addIfAbsent(forceOffline)
    }

    @JvmStatic
    fun login(userId: String, userSig: String, callback: IUIKitCallBack) {
        if (appContext == null) {
            TIMManager.onMain { callback.onError(MODULE, -1, "TUIKit.init was not called") }
            return
        }
        TIMManager.getInstance().login(userId, userSig, object : TIMCallBack {
            override fun onSuccess() = callback.onSuccess(null)
            override fun onError(code: Int, desc: String?) = callback.onError(MODULE, code, desc)
        })
    }

    @JvmStatic
    fun addIMEventListener(listener: IMEventListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeIMEventListener(listener: IMEventListener) {
        listeners.remove(listener)
    }

    private const val MODULE = "TUIKit"
}
