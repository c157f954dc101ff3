/*
 * Handles taps on a comment notification row: it marks the C2C "notice" conversation as read up to
 * its last message, then opens CommentListActivity. The read call is asynchronous and only logs
 * its outcome, so the activity starts without waiting for it.
 */
package com.pelranor.android.dashboard.ui.notifications

import android.content.Intent
import android.util.Log
import android.view.View
import com.pelranor.android.comment.CommentListActivity
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.conversation.ConversationManager

internal class CommentItemClickListener(
    private val holder: NotificationsFragment.MessageAdapter.CommentItemViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Mark the notice conversation as read up to its last message before opening the comment list
        ConversationManager.getInstance().getConversation(TIMConversationType.C2C, "notice")?.let {
            // With no last message in the conversation, lastMsg is passed through as it is.
            it.setReadMessage(it.lastMsg,
                object : TIMCallBack {
                    override fun onSuccess() {
                        Log.d("NotificationsFragment", "setReadMessage onSuccess() called")
                    }

                    override fun onError(code: Int, desc: String?) {
                        Log.d("NotificationsFragment", "setReadMessage onError() called with: p0 = [$code], p1 = [$desc]")
                    }
                })
        }
        // The holder's view context builds the intent, but the hosting fragment launches it.
        holder.adapter.fragment.startActivity(
            Intent(
                holder.containerView.context,
                CommentListActivity::class.java
            )
        )
    }
}
