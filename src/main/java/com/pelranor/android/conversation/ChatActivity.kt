/*
 * Shows a chat screen built on the Tencent TIM UIKit chat layout. onCreate first sets avatar
 * radius and bubble text colours on the shared message list properties, then calls initDefault on
 * the layout. It then attaches a click listener to the message list and finally passes the
 * ChatInfo taken from the intent to setChatInfo. The chat name from that ChatInfo becomes the
 * screen title. If the intent carries no ChatInfo, the title is left unchanged and null is still
 * passed to setChatInfo.
 */
package com.pelranor.android.conversation

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayoutUI
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo
import kotlinx.android.synthetic.main.activity_chat.*

internal const val TAG = "ChatActivity"

class ChatActivity : BaseActivity() {
    /**
     * Both callbacks only write the view, position and message to the debug log under TAG, so long
     * presses and avatar taps have no other effect here.
     */
    private val itemClickListener: MessageLayout.OnItemClickListener =
        object : MessageLayout.OnItemClickListener {
            override fun onMessageLongClick(view: View, position: Int, messageInfo: MessageInfo) {
                Log.d(
                    TAG,
                    "onMessageLongClick() called with: view = [" + view + "], position = [" + position + "], messageInfo = [" + messageInfo + "]"
                )
            }

            override fun onUserIconClick(view: View, position: Int, messageInfo: MessageInfo) {
                Log.d(
                    TAG,
                    "onUserIconClick() called with: view = [" + view + "], position = [" + position + "], messageInfo = [" + messageInfo + "]"
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // 列表设置
        val messagePropertiesInstance = MessageLayoutUI.Properties.getInstance()
        messagePropertiesInstance.avatarRadius = 15 // 圆形头像
        messagePropertiesInstance.rightChatContentFontColor = Color.WHITE // 右气泡字体颜色
        messagePropertiesInstance.leftChatContentFontColor = Color.parseColor("#010101") // 左气泡字体颜色

        // 功能性接口
        chatLayout.initDefault()

        // 聊天行为接口
        chatLayout.messageLayout.setOnItemClickListener(itemClickListener)

        // 头部设置
        val chatInfo = intent.getSerializableExtra("chatInfo") as ChatInfo?
        // 消息标题设置
        chatInfo?.let { title = it.chatName }

        // 设置聊天
        chatLayout.setChatInfo(chatInfo)
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and is routed to
     * onBackPressed. Every item, including home, is then still passed to the superclass, whose
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
