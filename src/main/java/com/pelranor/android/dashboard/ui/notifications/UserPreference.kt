package com.pelranor.android.dashboard.ui.notifications

import com.pelranor.android.model.User

/**
 * The signed-in user as a quoter, so a quote can be told apart from the user's own.
 */
object UserPreference {
    fun selfQuoter(): QuoatedPost.Quoter? = User.self?.let { QuoatedPost.Quoter(it.userId) }
}
