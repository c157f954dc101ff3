// Stand-in for the Tencent IM SDK's conversation.ConversationManager: looks up the in-process IM's conversations.
package com.tencent.imsdk.conversation

import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager

class ConversationManager private constructor() {
    /** The existing conversation with [peer], or null. */
    fun getConversation(type: TIMConversationType, peer: String): TIMConversation? =
        TIMManager.getInstance().getConversation(type, peer)

    companion object {
        private val instance = ConversationManager()

        @JvmStatic
        fun getInstance(): ConversationManager = instance
    }
}
