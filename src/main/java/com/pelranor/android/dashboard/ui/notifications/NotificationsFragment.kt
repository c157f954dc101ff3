/*
 * Lists the messages of the C2C "notice" conversation in a RecyclerView. onCreateView sets up the
 * list and adapter, calls loadNotices, and registers a quoted-post listener that onDestroyView
 * removes. loadNotices fetches up to 20 messages, replaces the shared messages list and refreshes
 * the adapter, and it also marks the conversation read. MessageAdapter reads that same list
 * through its fragment reference. It picks a text row or a comment row for each message from its
 * first element.
 */
package com.pelranor.android.dashboard.ui.notifications

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelranor.android.R
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.conversation.ConversationManager
import kotlinx.android.extensions.LayoutContainer
import java.util.Date

private const val TAG = "NotificationsFragment"

class NotificationsFragment : Fragment() {

    private lateinit var noticeListView: RecyclerView
    private lateinit var root: View

    /**
     * Shared with MessageAdapter. Only loadNotices' success callback rewrites it, and it then
     * calls notifyDataSetChanged so the adapter's count and positions match.
     */
    private var messages = mutableListOf<TIMMessage>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_notifications, container, false)

        noticeListView = root.findViewById(R.id.noticeListView)
        noticeListView.adapter = MessageAdapter(this)
        noticeListView.layoutManager = LinearLayoutManager(requireContext())

        // Runs after the adapter is set, because the success callback dereferences
        // noticeListView.adapter with !!.
        loadNotices()
        // Added on each view creation and removed in onDestroyView, so each view has exactly one
        // registration.
        QuoatedPostManager.getInstance().addListener(quoatedPostListener)

        return root
    }

    private fun loadNotices() {
        // If there is no notice conversation, nothing is fetched and the list keeps its current
        // content.
        val noticeConversation = ConversationManager.getInstance().getConversation(TIMConversationType.C2C, "notice") ?: return

        noticeConversation.getMessage(20,null, object : TIMValueCallBack<List<TIMMessage>> {
            override fun onSuccess(messageList: List<TIMMessage>?) {
                // Replaces what messages held, so a reload does not repeat rows. A null result
                // leaves the list empty.
                messages.clear()
                messages.addAll(messageList ?: emptyList())
                noticeListView.adapter!!.notifyDataSetChanged()
            }

            override fun onError(code: Int, desc: String?) {
                Log.e("MessageActivity", "get message error: $code $desc")
            }

        })
        // Issued right after the fetch request, without waiting for it to finish. The message
        // argument is null here, while CommentItemClickListener passes the last message.
        noticeConversation.setReadMessage(null, object: TIMCallBack{
            override fun onError(code: Int, desc: String?) {
                Log.e("setReadMessage", "error: $code $desc")
            }

            override fun onSuccess() {
                Log.e("setReadMessage", "onSuccess")
            }
        })
    }

    /**
     * Acts only when the last message in the list has a custom element. Its data is parsed as a
     * Body. An empty list or a non-custom last message does nothing.
     */
    private val quoatedPostListener: (QuoatedPost, Int) -> Unit = { quoatedPost: QuoatedPost, newCommentNum: Int ->
        when (val lastItem = messages.lastOrNull()?.customElem?.let { Gson().fromJson(String(it.data), Body::class.java) }) {
            null -> {
            }
            else -> {
                // Example: the last Body quotes post 7. An update for post 7 whose quoter id
                // differs from selfQuoter()'s id shows a notification. An update with the same id
                // reloads the list. An update for post 9 also reloads the list.
                when (lastItem.quoatedPost?.id) {
                    quoatedPost.id -> {
                        // quoter must be non-null here. When selfQuoter() is null, the ids differ and a
                        // notification is shown.
                        if (UserPreference.selfQuoter()?.id != quoatedPost.quoter!!.id) {
                            Notify.showMsgNotification(requireContext(), quoatedPost, newCommentNum)
                        } else {
                            loadNotices()
                        }
                    }
                    else -> {
                        loadNotices()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Keeps the registration from outliving the view, whose noticeListView the reload path
        // touches.
        QuoatedPostManager.getInstance().removeListener(quoatedPostListener)
    }

    /**
     * Keeps the fragment so it can read messages, and so the click listeners can start activities
     * from it.
     */
    internal class MessageAdapter(val fragment: NotificationsFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            const val TIM_MSG_VIEW_TYPE_TEXT = 0
            const val TIM_MSG_VIEW_TYPE_COMMENT = 1
            const val ILLEGAL_VIEW_TYPE = 2
            const val CHAT_NOTICE_FROM_ADMINISTRATOR = "Chat_NoticeFromAdministrator"
        }

        /**
         * Only single-element messages get a real type. A Text element gives
         * TIM_MSG_VIEW_TYPE_TEXT. A Custom element whose Body type is not
         * CHAT_NOTICE_FROM_ADMINISTRATOR gives TIM_MSG_VIEW_TYPE_COMMENT. Administrator notices,
         * other element types and multi-element messages stay ILLEGAL_VIEW_TYPE.
         */
        override fun getItemViewType(position: Int): Int {
            var viewType = ILLEGAL_VIEW_TYPE
            when (fragment.messages[position].elementCount) {
                1 -> {
                    if (fragment.messages[position].getElement(0).type == TIMElemType.Text) {
                        viewType = TIM_MSG_VIEW_TYPE_TEXT
                    } else if (fragment.messages[position].getElement(0).type == TIMElemType.Custom) {
                        val custom = fragment.messages[position].getElement(0) as TIMCustomElem
                        // The custom bytes are turned into a String with the platform default
                        // charset before JSON parsing.
                        val body = Gson().fromJson(String(custom.data), Body::class.java)
                        if (body.type != CHAT_NOTICE_FROM_ADMINISTRATOR) {
                            viewType = TIM_MSG_VIEW_TYPE_COMMENT
                        }
                    }
                }
            }
            return viewType
        }

        /**
         * Every type except comment, ILLEGAL_VIEW_TYPE included, gets the plain message layout.
         * onBindViewHolder has no branch for ILLEGAL_VIEW_TYPE, so those rows are left as
         * inflated.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TIM_MSG_VIEW_TYPE_COMMENT) {
                CommentItemViewHolder(
                    this,
                    LayoutInflater.from(parent.context).inflate(R.layout.comment_item_message, parent, false)
                )
            } else {
                ViewHolder(
                    this,
                    LayoutInflater.from(parent.context).inflate(R.layout.msg_item_message, parent, false)
                )
            }
        }

        override fun getItemCount(): Int {
            return fragment.messages.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                TIM_MSG_VIEW_TYPE_TEXT -> {
                    val message = fragment.messages[position]
                    val viewHolder: ViewHolder = holder as ViewHolder
                    viewHolder.msgItemView?.text = (message.getElement(0) as TIMTextElem).text
                    // The profile arrives asynchronously. UserProfileCallback then writes the
                    // avatar and name into this holder.
                    TIMFriendshipManager.getInstance().getUsersProfile(listOf(message.sender), false, UserProfileCallback(viewHolder))
                    // timestamp() is multiplied by 1000 to give Date milliseconds, for example 100
                    // becomes 100000.
                    viewHolder.containerView.findViewById<TextView>(R.id.preLabel).text = Date(
                        fragment.messages[position].timestamp() * 1000
                    ).prettyDateTimePrefix()
                }
                TIM_MSG_VIEW_TYPE_COMMENT -> {
                    val viewHolder: CommentItemViewHolder = holder as CommentItemViewHolder
                    // Sets a fresh listener for the same holder over the one installed in the
                    // holder's init.
                    viewHolder.containerView.findViewById<TextView>(R.id.textLabel).setOnClickListener(
                        CommentItemClickListener(viewHolder)
                    )
                    // commentItem is null when the layout has no commentItem view, and then
                    // nothing is updated.
                    viewHolder.commentItem?.updateView()
                }
            }
        }

        /**
         * Keeps the adapter so CommentItemClickListener can reach the fragment.
         */
        internal class CommentItemViewHolder(
            val adapter: MessageAdapter,
            override val containerView: View
        ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

            val commentItem: CommentItemView? = containerView.findViewById(R.id.commentItem)
            init {
                containerView.findViewById<TextView>(R.id.textLabel).setOnClickListener(CommentItemClickListener(this))
            }

        }

        /**
         * Used for text rows and for any row whose type is not comment.
         */
        internal class ViewHolder(
            val adapter: MessageAdapter,
            override val containerView: View
        ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

            val msgItemView: TextView? = containerView.findViewById(R.id.msg_item)

        }
    }
}
