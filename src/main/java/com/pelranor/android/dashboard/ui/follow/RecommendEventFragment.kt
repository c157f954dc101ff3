package com.pelranor.android.dashboard.ui.follow

class RecommendEventFragment : EventFragment(false) {

    /** The hot tab it sits in, as its parent: without constructor arguments it can be restored. */
    private val ownerFragment get() = requireParentFragment() as FollowRecommendFragment

    /**
     * With no selected city or location, those parameters are sent as empty strings. Pinned
     * moments sort first, then newest.
     */
    override fun queryMap() = mapOf(
        "page" to "$page",
        "page_size" to "20",
        //排除拉黑用户下的动态
        "exclude_user_blacklist" to "1",
        //排除不感兴趣的动态
        "exclude_user_uninterested" to "1",
        "city" to (ownerFragment.selectedCity ?: ""),
        "sort" to "is_top,desc|create_time,desc",
        "time_status" to "3",
        "longitude" to (ownerFragment.selectedLatLng?.longitude?.toString() ?: ""),
        "latitude" to (ownerFragment.selectedLatLng?.latitude?.toString() ?: "")
    )
}
