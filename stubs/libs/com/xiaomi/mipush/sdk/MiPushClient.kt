// Stand-in for the MiPush client SDK's MiPushClient (com.xiaomi.mipush.sdk), written from the app's calls; not the SDK.
// registerPush answers as the push service would: on the main thread, each PushMessageReceiver the app declares
// for com.xiaomi.mipush.RECEIVE_MESSAGE gets a "register" MiPushCommandMessage (resultCode 0) whose first
// argument is the regId. The regId is made once per app id and kept (like a device registration).
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

object MiPushClient {
    internal const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
    internal const val EXTRA_COMMAND = "mipush_command"
    internal const val EXTRA_MESSAGE = "mipush_message"

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val app = context.applicationContext
        val result = if (appId.isBlank() || appKey.isBlank()) {
            MiPushCommandMessage("register", 70000001L, emptyList())
        } else {
            val prefs = app.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE)
            val regId = prefs.getString("regId_$appId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("regId_$appId", it).apply() }
            MiPushCommandMessage("register", 0L, listOf(regId))
        }
        Handler(Looper.getMainLooper()).post {
            val intent = Intent(ACTION_RECEIVE_MESSAGE).setPackage(app.packageName).putExtra(EXTRA_COMMAND, result)
            val receivers = app.packageManager.queryBroadcastReceivers(intent, 0)
                .map { Class.forName(it.activityInfo.name) }
                .filter { PushMessageReceiver::class.java.isAssignableFrom(it) }
            if (receivers.isEmpty()) {
                app.sendBroadcast(intent)
            } else {
                receivers.forEach { (it.newInstance() as PushMessageReceiver).onReceive(app, Intent(intent).setClass(app, it)) }
            }
        }
    }
}
