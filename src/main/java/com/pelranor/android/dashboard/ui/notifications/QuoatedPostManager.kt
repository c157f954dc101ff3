package com.pelranor.android.dashboard.ui.notifications

import com.google.gson.Gson
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessageListener

/**
 * Holds the listeners told of a quoted post and its new comment count. It hears the IM's new
 * messages (on the main thread): each comment notice from the "notice" peer quotes a post, and the
 * listeners are told each quoted post with the number of new notices quoting it.
 */
class QuoatedPostManager private constructor() {

    private val listeners = mutableListOf<(QuoatedPost, Int) -> Unit>()

    init {
        TIMManager.getInstance().addMessageListener(TIMMessageListener { msgs ->
            msgs.filter { it.sender == "notice" }
                .mapNotNull { msg -> msg.customElem?.let { Gson().fromJson(String(it.data), Body::class.java).quoatedPost } }
                .groupBy { it.id }
                .forEach { (_, posts) -> listeners.forEach { it(posts.last(), posts.size) } }
            false
        })
    }

    fun addListener(listener: (QuoatedPost, Int) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (QuoatedPost, Int) -> Unit) {
        listeners.remove(listener)
    }

    companion object {
        private val instance = QuoatedPostManager()

        fun getInstance() = instance
    }
}
