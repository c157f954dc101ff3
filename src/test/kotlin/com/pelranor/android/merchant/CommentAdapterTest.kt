package com.pelranor.android.merchant

import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.merchant.adapter.CommentAdapter
import com.pelranor.android.model.Comment
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** A reused comment row of a user without an avatar shows none (it once kept the previous user's). */
@RunWith(RobolectricTestRunner::class)
class CommentAdapterTest {

    @Test
    fun rowWithoutAvatarClearsTheReusedOne() {
        val comment = Comment("u2", "d1", "Hello", Date(), Comment.UserInfo("Lu", null, "u2"), 0, "c1", null)
        val screen = ContextThemeWrapper(App.self, R.style.AppTheme)
        val adapter = CommentAdapter(screen, listOf(comment))
        val row = adapter.onCreateViewHolder(FrameLayout(screen), 0)
        val avatar = row.itemView.findViewById<ImageView>(R.id.avatarView)
        avatar.setImageResource(R.drawable.merchant_avatar_bg)

        adapter.onBindViewHolder(row, 0)
        // setImageBitmap(null) leaves an empty BitmapDrawable: no picture either way.
        assertNull(avatar.drawable.let { if (it is BitmapDrawable) it.bitmap else it })
    }
}
