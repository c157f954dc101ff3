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
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
