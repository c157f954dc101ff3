// Stand-in for the Tencent IM SDK's TIMFriendshipManager (com.tencent.imsdk), written from the app's calls; not the SDK.
// The in-process IM's user profiles. Entry point for runs and tests (what the server holds):
//   setUserProfile(TIMUserProfile(id, nickName, faceUrl))
// A user with no profile set gets a blank one (empty nick name, no avatar).
package com.tencent.imsdk

class TIMFriendshipManager private constructor() {
    private val profiles = HashMap<String, TIMUserProfile>()

    fun setUserProfile(profile: TIMUserProfile) {
        synchronized(profiles) { profiles[profile.identifier] = profile }
    }

    /** Fetches the profiles of [users]; the answer comes on the main thread. */
    fun getUsersProfile(users: List<String>, forceUpdate: Boolean, callback: TIMValueCallBack<List<TIMUserProfile>>) {
        val found = synchronized(profiles) { users.map { profiles[it] ?: TIMUserProfile(it) } }
        TIMManager.onMain { callback.onSuccess(found) }
    }

    /** The profile held for [user], or null. */
    fun queryUserProfile(user: String): TIMUserProfile? = synchronized(profiles) { profiles[user] }

    companion object {
        private val instance = TIMFriendshipManager()

        @JvmStatic
        fun getInstance(): TIMFriendshipManager = instance
    }
}
