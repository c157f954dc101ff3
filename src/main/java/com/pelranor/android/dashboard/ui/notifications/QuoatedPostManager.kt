package com.pelranor.android.dashboard.ui.notifications

/**
 * Holds the listeners told of a quoted post and its new comment count.
 */
class QuoatedPostManager private constructor() {

    private val listeners = mutableListOf<(QuoatedPost, Int) -> Unit>()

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
