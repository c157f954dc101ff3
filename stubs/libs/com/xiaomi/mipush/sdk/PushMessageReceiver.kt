// Stand-in for the MiPush client SDK's PushMessageReceiver (com.xiaomi.mipush.sdk): the app's receiver base.
// onReceive hands a command result (see MiPushClient.registerPush) or a clicked notification to the callbacks.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND) as? MiPushCommandMessage)?.let {
            if (it.command == "register") onReceiveRegisterResult(context, it)
        }
        (intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE) as? MiPushMessage)?.let {
            onNotificationMessageClicked(context, it)
        }
    }

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}
}
