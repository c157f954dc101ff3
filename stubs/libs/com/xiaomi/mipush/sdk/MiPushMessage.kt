// Stand-in for the MiPush client SDK's MiPushMessage: a pushed message (the app only receives it on a click).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushMessage(val content: String = "") : Serializable {
    override fun toString() = "MiPushMessage(content=$content)"
}
