// Stand-in for TUIKit's modules.chat.layout.message.MessageLayout: the chat's message list (built in code).
// One row per message: the sender id (stands for the avatar; a tap reaches onUserIconClick) and the text;
// own messages on the right. A long press on a row reaches onMessageLongClick.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo

class MessageLayout(context: Context) : MessageLayoutUI(context) {

    interface OnItemClickListener {
        fun onMessageLongClick(view: View, position: Int, messageInfo: MessageInfo)
        fun onUserIconClick(view: View, position: Int, messageInfo: MessageInfo)
    }

    private var onItemClickListener: OnItemClickListener? = null

    var messages: List<MessageInfo> = emptyList()
        private set

    init {
        orientation = VERTICAL
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /**
     * TUIKit's MessageLayout is a RecyclerView whose rows come from an adapter and are recycled.
     * This stub instead removes every child and builds a plain row view for each message on each
     * call.
     */
    internal fun setMessages(list: List<MessageInfo>) {
        messages = list
        removeAllViews()
        val properties = Properties.getInstance()
        list.forEachIndexed { position, info ->
            val row = LinearLayout(context).apply {
                gravity = if (info.isSelf) Gravity.END else Gravity.START
                setPadding(16, 8, 16, 8)
            }
            val icon = TextView(context).apply {
                text = info.fromUser
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 0, 16, 0)
                setOnClickListener { onItemClickListener?.onUserIconClick(it, position, info) }
            }
            val content = TextView(context).apply {
                text = info.extra
                setTextColor(if (info.isSelf) properties.rightChatContentFontColor else properties.leftChatContentFontColor)
            }
            row.addView(icon)
            row.addView(content)
            row.setOnLongClickListener {
                onItemClickListener?.onMessageLongClick(it, position, info)
                onItemClickListener != null
            }
            addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
