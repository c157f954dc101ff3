package com.pelranor.android.screens

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.pelranor.android.App
import com.pelranor.android.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * WeChat's part in a run: installed on the device (with WeChat's public signing certificate, which the
 * SDK checks), and answering a request the way WeChat does, by starting the app's WXEntryActivity
 * through the SDK's message channel.
 */
object WeChat {
    fun install() {
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(App.self.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(cert))
        })
    }

    /**
     * What the app hands to WeChat from now on: App's IWXAPI keeps working, but requests are kept here
     * instead of going through the SDK's own checks (its 64 KB thumbnail limit meets Robolectric's
     * legacy PNG encoder, which writes raw pixels).
     */
    fun recordRequests(): List<BaseReq> {
        val sent = mutableListOf<BaseReq>()
        val real = App.self.wxApi!!
        App.self.wxApi = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            if (method.name == "sendReq") sent.add(args[0] as BaseReq).let { true }
            else method.invoke(real, *(args ?: emptyArray()))
        } as IWXAPI
        return sent
    }

    /** WeChat sends [resp] back to the app; returns the WXEntryActivity it started. */
    fun answer(resp: BaseResp): Activity {
        val wechat = object : ContextWrapper(App.self) {
            override fun getPackageName() = "com.tencent.mm"
        }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = App.self.packageName
            content = "weixin://sendresp?appid=app"
            bundle = Bundle().also {
                resp.toBundle(it)
                it.putString("wx_token_key", "com.tencent.mm.openapi.token")
            }
        })
        val intent: Intent = generateSequence { shadowOf(App.self).nextStartedActivity }
            .first { it.component?.className == WXEntryActivity::class.java.name }
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }
}
