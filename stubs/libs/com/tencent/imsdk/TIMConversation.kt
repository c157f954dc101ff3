// Stand-in for the Tencent IM SDK's TIMConversation (com.tencent.imsdk), written from the app's calls; not the SDK.
// One C2C conversation of the in-process IM (see TIMManager): its messages, oldest first, and their read marks.
// Callbacks run on the main thread.
package com.tencent.imsdk

class TIMConversation internal constructor(val type: TIMConversationType, val peer: String) {
    private val messages = ArrayList<TIMMessage>()

    /** The newest message, or null. */
    val lastMsg: TIMMessage?
        get() = synchronized(messages) { messages.lastOrNull() }

    /** Messages from the peer not yet marked read. */
    val unreadMessageNum: Long
        get() = synchronized(messages) { messages.count { !it.isSelf && !it.isRead }.toLong() }

    internal fun add(msg: TIMMessage) {
        synchronized(messages) { messages.add(msg) }
    }

    /** Up to [count] messages before [lastMsg] (before none: the newest ones), oldest first. */
    fun getMessage(count: Int, lastMsg: TIMMessage?, callback: TIMValueCallBack<List<TIMMessage>>) {
        val page = synchronized(messages) {
            val end = if (lastMsg == null) messages.size else messages.indexOf(lastMsg).coerceAtLeast(0)
            ArrayList(messages.subList(0, end).takeLast(count.coerceAtLeast(0)))
        }
        TIMManager.onMain { callback.onSuccess(page) }
    }

    /** Marks the messages up to [lastRead] (null: all) read. */
    fun setReadMessage(lastRead: TIMMessage?, callback: TIMCallBack?) {
        val ok = synchronized(messages) {
            val end = if (lastRead == null) messages.size else messages.indexOf(lastRead) + 1
            messages.subList(0, end).forEach { it.isRead = true }
            end > 0 || lastRead == null
        }
        TIMManager.onMain {
            if (ok) callback?.onSuccess() else callback?.onError(ERR_NO_SUCH_MESSAGE, "message not in this conversation")
        }
    }

    /** Sends [msg] from the logged-in user to the peer; it is stored here, read, and handed back. */
    fun sendMessage(msg: TIMMessage, callback: TIMValueCallBack<TIMMessage>?) {
        val self = TIMManager.getInstance().loginUser
        if (self == null) {
            TIMManager.onMain { callback?.onError(TIMManager.ERR_NOT_LOGGED_IN, "not logged in") }
            return
        }
        msg.sender = self
        msg.isSelf = true
        msg.isRead = true
        msg.time = System.currentTimeMillis() / 1000
        add(msg)
        TIMManager.onMain { callback?.onSuccess(msg) }
    }

    private companion object {
        const val ERR_NO_SUCH_MESSAGE = 6004
    }
}
