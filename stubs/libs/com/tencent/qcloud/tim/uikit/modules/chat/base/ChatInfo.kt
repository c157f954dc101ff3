// Stand-in for TUIKit's modules.chat.base.ChatInfo: who a chat is with (a C2C peer id) and its title.
package com.tencent.qcloud.tim.uikit.modules.chat.base

import java.io.Serializable

class ChatInfo : Serializable {
    var id: String? = null
    var chatName: String? = null
    var isTopChat: Boolean = false
}
