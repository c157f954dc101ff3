// Stand-in for the MiPush client SDK's MiPushCommandMessage: a command's result (resultCode 0 = success) and
// its arguments (for "register": the regId).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(val command: String, val resultCode: Long, commandArguments: List<String>) : Serializable {
    val commandArguments: List<String> = ArrayList(commandArguments)

    override fun toString() = "MiPushCommandMessage(command=$command, resultCode=$resultCode, commandArguments=$commandArguments)"
}
