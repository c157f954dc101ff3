/*
 * Fills a text row's avatar and name when the IM SDK returns the sender's profile. On success only
 * the first profile is used, and a null or empty list changes nothing. faceUrl is loaded through
 * Glide only when it is non-null. The nickname is both shown and stored as a view tag under
 * tim_nickname. On error the avatar and name are cleared.
 */
package com.pelranor.android.dashboard.ui.notifications

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack

internal class UserProfileCallback(
    private val holder: NotificationsFragment.MessageAdapter.ViewHolder
) : TIMValueCallBack<List<TIMUserProfile>> {
    override fun onSuccess(users: List<TIMUserProfile>?) {
        when (val profile = users?.firstOrNull()) {
            null -> {
            }
            else -> {
                profile.faceUrl?.let {
                    // context!! requires the fragment to still be attached when the callback
                    // arrives.
                    Glide.with(holder.adapter.fragment.context!!)
                        .load(it)
                        .centerCrop()
                        .into(holder.containerView.findViewById<ImageView>(R.id.avatarView))
                }

                holder.containerView.findViewById<TextView>(R.id.nameLabel).text = profile.nickName
                holder.containerView.setTag(R.id.tim_nickname, profile.nickName)
            }
        }
    }

    override fun onError(code: Int, desc: String?) {
        holder.containerView.findViewById<ImageView>(R.id.avatarView).setImageBitmap(null)
        holder.containerView.findViewById<TextView>(R.id.nameLabel).text = null
    }
}
