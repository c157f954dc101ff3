/*
 * Handles callbacks from the Xiaomi push SDK. When a "register" command succeeds, its first
 * argument, the registration id, goes to App.self.registerXMPush, but only while BaseManager
 * reports a login. When a notification is tapped, MainActivity opens.
 */
package com.pelranor.android.receiver

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.util.Log
import com.pelranor.android.App
import com.pelranor.android.dashboard.MainActivity
import com.tencent.imsdk.manager.BaseManager
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

private const val TAG = "XiaomiMsgReceiver"

class XiaomiMsgReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context, commandMessage: MiPushCommandMessage) {
        // Success means the command is "register" and resultCode converted with toInt() is 0; any
        // other command or code is ignored silently.
        if (commandMessage.command == "register" && commandMessage.resultCode.toInt() == 0) {
            // An empty argument list gives null and skips registration.
            commandMessage.commandArguments.firstOrNull()?.let {
                Log.d(TAG, "onReceiveRegisterResult() regId = $it")
                if (BaseManager.getInstance().isLogined)
                    App.self.registerXMPush(it)
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        Log.d(TAG, "onNotificationMessageClicked() called with: p0 = [$context], p1 = [$message]")
        // A null context skips the launch, but the super call above still runs.
        context?.let {
            it.startActivity(Intent(it, MainActivity::class.java).apply {
                // startActivity from a non-Activity Context requires a new task.
                flags = FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
