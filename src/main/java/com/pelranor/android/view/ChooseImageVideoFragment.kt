package com.pelranor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.pelranor.android.R
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

/**
 * Picks up to nine images or one video. The chosen media are kept in images in the order picked;
 * the add cell opens the picker and a tap on a chosen item removes it.
 */
class ChooseImageVideoFragment : Fragment() {

    val images = mutableListOf<LocalMedia>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return FlexboxLayout(requireContext()).apply {
            flexWrap = FlexWrap.WRAP
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refresh()
    }

    private fun refresh() {
        val container = requireView() as FlexboxLayout
        val size = ConvertUtils.dp2px(80f)
        val margin = ConvertUtils.dp2px(4f)
        container.removeAllViews()
        images.forEach { media ->
            container.addView(ImageView(context).apply {
                layoutParams = FlexboxLayout.LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(this).load(media.path).placeholder(R.drawable.img_default).into(this)
                setOnClickListener {
                    images.remove(media)
                    refresh()
                }
            })
        }
        // A video is sent alone, and images stop at nine, so the add cell goes away then.
        if (images.size < 9 && images.none { PictureMimeType.isVideo(it.pictureType) }) {
            container.addView(TextView(context).apply {
                layoutParams = FlexboxLayout.LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.add_media_bg)
                setText(R.string.action_add_media)
                setOnClickListener { pick() }
            })
        }
    }

    private fun pick() {
        // A video can only be picked while nothing is chosen yet.
        PictureSelector.create(this)
            .openGallery(if (images.isEmpty()) PictureMimeType.ofAll() else PictureMimeType.ofImage())
            .themeStyle(R.style.picture_default_style)
            .selectionMode(PictureConfig.MULTIPLE)
            .maxSelectNum(9 - images.size)
            .videoMaxSecond(60)
            .videoMinSecond(5)
            .forResult(REQUEST_MEDIA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_MEDIA || resultCode != Activity.RESULT_OK) return
        val result = PictureSelector.obtainMultipleResult(data)
        // A pick holding a video keeps just that video.
        val video = result.firstOrNull { PictureMimeType.isVideo(it.pictureType) }
        if (video != null) {
            images.clear()
            images.add(video)
        } else {
            images.addAll(result)
        }
        refresh()
    }

    companion object {
        const val REQUEST_MEDIA = 19
    }
}
