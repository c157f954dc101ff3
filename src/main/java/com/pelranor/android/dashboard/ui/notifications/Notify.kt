/*
 * Posts one system notification per quoted post on the "notice" channel, telling how many new
 * comments the post got.
 */
package com.pelranor.android.dashboard.ui.notifications

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelranor.android.R

/**
 * Posts a system notification that a quoted post got new comments; one notification per post.
 */
object Notify {
    private const val CHANNEL_ID = "notice"

    fun showMsgNotification(context: Context, quoatedPost: QuoatedPost, newCommentNum: Int) {
        val manager = NotificationManagerCompat.from(context)
        // Runs on every notification, and registering an existing channel id again only refreshes
        // the channel's name.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notice_channel_name)).build()
        )
        // The id comes from the post id, so a later notice for the same post replaces the earlier
        // one. A null id hashes to 0.
        manager.notify(
            quoatedPost.id.hashCode(),
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(context.getString(R.string.new_comment_notification, newCommentNum))
                .setAutoCancel(true)
                .build()
        )
    }
}
