// Stand-in for TUIKit's chat view ChatLayout (used in layout activity_chat), built in code; not TUIKit.
// Lists the C2C conversation with ChatInfo.id from the IM stand-in (com.tencent.imsdk.TIMManager), marks it
// read, follows new messages while attached, and after initDefault() sends what is typed in [input] when
// [sendButton] is pressed.
package com.tencent.qcloud.tim.uikit.modules.chat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo

class ChatLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val messageLayout = MessageLayout(context)
    val input = EditText(context).apply { hint = "Message" }
    val sendButton = Button(context).apply { text = "Send" }
    private val scroll = ScrollView(context)
    private var chatInfo: ChatInfo? = null

    private val messageListener = TIMMessageListener { msgs ->
        if (msgs.any { it.sender == chatInfo?.id }) refresh()
        false
    }

    init {
        orientation = VERTICAL
        scroll.addView(messageLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val bar = LinearLayout(context)
        bar.addView(input, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(sendButton)
        addView(bar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * This only wires the Send button, whereas TUIKit's initDefault also sets up the title bar,
     * input panel and message list defaults.
     */
    fun initDefault() {
        sendButton.setOnClickListener { send() }
    }

    fun setChatInfo(info: ChatInfo?) {
        chatInfo = info
        refresh()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        TIMManager.getInstance().addMessageListener(messageListener)
        refresh()
    }

    override fun onDetachedFromWindow() {
        TIMManager.getInstance().removeMessageListener(messageListener)
        super.onDetachedFromWindow()
    }

    private fun refresh() {
        val peer = chatInfo?.id ?: return messageLayout.setMessages(emptyList())
        val conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer)
            ?: return messageLayout.setMessages(emptyList())
        // The whole conversation is loaded at once, where TUIKit's chat view loads messages in
        // pages as the user scrolls back.
        conversation.getMessage(Int.MAX_VALUE, null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(data: List<TIMMessage>?) {
                messageLayout.setMessages(data.orEmpty().map { MessageInfo(it) })
                scroll.post { scroll.fullScroll(FOCUS_DOWN) }
            }

            override fun onError(code: Int, desc: String?) {}
        })
        conversation.setReadMessage(null, null)
    }

    private fun send() {
        val peer = chatInfo?.id ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val msg = TIMMessage().apply { addElement(TIMTextElem().also { it.text = text }) }
        TIMManager.getInstance().conversation(TIMConversationType.C2C, peer)
            .sendMessage(msg, object : TIMValueCallBack<TIMMessage> {
                override fun onSuccess(data: TIMMessage?) {
                    input.setText("")
                    refresh()
                }

                override fun onError(code: Int, desc: String?) {
                    Toast.makeText(context, "Not sent: $desc", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
