// Stand-in for TUIKit's modules.message.MessageInfo: one IM message as the chat view shows it.
package com.tencent.qcloud.tim.uikit.modules.message

import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

class MessageInfo(val timMessage: TIMMessage) {
    val fromUser: String get() = timMessage.sender
    val isSelf: Boolean get() = timMessage.isSelf

    /** The text shown for the message. */
    val extra: String
        get() = (0 until timMessage.elementCount).joinToString(" ") {
            when (val e = timMessage.getElement(it)) {
                is TIMTextElem -> e.text
                is TIMImageElem -> "[image]"
                is TIMCustomElem -> "[custom message]"
                else -> "[message]"
            }
        }

    override fun toString() = "MessageInfo(fromUser=$fromUser, isSelf=$isSelf, extra=$extra)"
}
