// Stand-in for the Tencent IM SDK's TIMManager (com.tencent.imsdk), written from the app's calls; not the SDK.
// A small in-process IM: the login state, the C2C conversations with their messages, the message listeners
// (told of each new message on the main thread) and the offline push token.
// Entry points for runs and tests (what the IM server would do):
//   deliver(peer, msg)  a message from user or service account [peer] arrives (e.g. "notice", "notice_activities")
//   forceOffline()      the account was logged in elsewhere: the session ends and TUIKit's IMEventListeners hear it
package com.tencent.imsdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class TIMManager private constructor() {
    private val conversations = LinkedHashMap<String, TIMConversation>()
    private val messageListeners = CopyOnWriteArrayList<TIMMessageListener>()
    internal val forceOfflineListeners = CopyOnWriteArrayList<Runnable>()

    /** The logged-in user id, or null. */
    @Volatile
    var loginUser: String? = null
        private set

    /** The last token accepted by setOfflinePushToken. */
    @Volatile
    var offlinePushToken: TIMOfflinePushToken? = null
        private set

    fun addMessageListener(listener: TIMMessageListener) {
        if (listener !in messageListeners) messageListeners.add(listener)
    }

    fun removeMessageListener(listener: TIMMessageListener) {
        messageListeners.remove(listener)
    }

    /** The existing conversation with [peer], or null when none has a message yet. */
    fun getConversation(type: TIMConversationType, peer: String): TIMConversation? =
        synchronized(conversations) { conversations[type.name + "/" + peer] }

    internal fun conversation(type: TIMConversationType, peer: String): TIMConversation =
        synchronized(conversations) { conversations.getOrPut(type.name + "/" + peer) { TIMConversation(type, peer) } }

    fun setOfflinePushToken(token: TIMOfflinePushToken, callback: TIMCallBack?) {
        onMain {
            if (loginUser == null) {
                callback?.onError(ERR_NOT_LOGGED_IN, "not logged in")
            } else {
                offlinePushToken = token
                callback?.onSuccess()
            }
        }
    }

    internal fun login(userId: String, userSig: String, callback: TIMCallBack) {
        onMain {
            if (userId.isBlank() || userSig.isBlank()) {
                callback.onError(ERR_INVALID_PARAMETERS, "empty user id or user sig")
            } else {
                loginUser = userId
                callback.onSuccess()
            }
        }
    }

    /**
     * What the IM server pushes: [msg] from [peer] arrives in the C2C conversation with [peer]
     * (created if new); then, on the main thread, each message listener is told until one returns true.
     */
    fun deliver(peer: String, msg: TIMMessage) {
        msg.sender = peer
        msg.isSelf = false
        msg.time = System.currentTimeMillis() / 1000
        onMain {
            conversation(TIMConversationType.C2C, peer).add(msg)
            for (listener in messageListeners) {
                if (listener.onNewMessages(listOf(msg))) break
            }
        }
    }

    /** What the server does when the account logs in on another device: the session ends here. */
    fun forceOffline() {
        onMain {
            loginUser = null
            forceOfflineListeners.forEach { it.run() }
        }
    }

    companion object {
        internal const val ERR_NOT_LOGGED_IN = 6014
        internal const val ERR_INVALID_PARAMETERS = 6017

        private val instance = TIMManager()

        @JvmStatic
        fun getInstance(): TIMManager = instance

        internal fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
