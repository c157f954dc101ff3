// Stand-in for TUIKit's modules.chat.layout.message.MessageLayoutUI: the message list's look (Properties).
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

abstract class MessageLayoutUI(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Shared look of the message rows: avatar corner radius, text colour of own (right) and peer (left) messages. */
    class Properties private constructor() {
        var avatarRadius: Int = 0
        var rightChatContentFontColor: Int = Color.BLACK
        var leftChatContentFontColor: Int = Color.BLACK

        companion object {
            private val instance = Properties()

            @JvmStatic
            fun getInstance(): Properties = instance
        }
    }
}
