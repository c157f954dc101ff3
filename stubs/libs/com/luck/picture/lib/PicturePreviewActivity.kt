// Stand-in for PictureSelector: com.luck.picture.lib.PicturePreviewActivity (the external preview).
// Shows the one picture at the given position (a file or URL, loaded with Glide) above its path.
package com.luck.picture.lib

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia

/**
 * Shows only the one media at the given position, with no paging, unlike the library's preview,
 * which lets the user swipe through the whole list.
 */
class PicturePreviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(PictureConfig.EXTRA_STYLE, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val medias = intent.getParcelableArrayListExtra<LocalMedia>(PictureConfig.EXTRA_PREVIEW_LIST).orEmpty()
        val media = medias.getOrNull(intent.getIntExtra(PictureConfig.EXTRA_POSITION, 0))
        val image = ImageView(this).apply { adjustViewBounds = true }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(TextView(this@PicturePreviewActivity).apply { text = media?.path })
        })
        media?.path?.let { Glide.with(this).load(it).into(image) }
    }
}
