// Stand-in for PictureSelector: com.luck.picture.lib.PictureSelector and PictureSelectionModel.
// forResult opens PictureSelectorActivity (a list of the device's pictures/videos) for a result that
// obtainMultipleResult reads; openExternalPreview opens PicturePreviewActivity.
package com.luck.picture.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

class PictureSelector private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    internal val context: Context get() = activity ?: fragment!!.requireContext()

    fun openGallery(mimeType: Int) = PictureSelectionModel(this, mimeType, false)

    /** There is no camera here: the camera picks from the device's files as the gallery does, one at a time. */
    fun openCamera(mimeType: Int) = PictureSelectionModel(this, mimeType, true).selectionMode(PictureConfig.SINGLE)

    fun themeStyle(styleId: Int) = PictureSelectionModel(this, PictureMimeType.ofImage(), false).themeStyle(styleId)

    @Suppress("DEPRECATION")
    internal fun startForResult(intent: Intent, requestCode: Int) {
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    internal fun start(intent: Intent) = context.startActivity(intent)

    companion object {
        @JvmStatic
        fun create(activity: Activity) = PictureSelector(activity, null)

        @JvmStatic
        fun create(fragment: Fragment) = PictureSelector(null, fragment)

        /** The picked media of a picker result (empty without one). */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun obtainMultipleResult(data: Intent?): List<LocalMedia> =
            data?.getParcelableArrayListExtra<LocalMedia>(PictureConfig.EXTRA_RESULT_SELECTION) ?: emptyList()
    }
}

/**
 * The picker's options. Taken but without effect here: isCamera (no camera tile), withAspectRatio (no
 * cropping) and the video duration limits (durations are not read).
 */
class PictureSelectionModel internal constructor(
    private val selector: PictureSelector,
    private val mimeType: Int,
    private val camera: Boolean
) {
    private var styleId = 0
    private var selectionMode = PictureConfig.MULTIPLE
    private var maxSelectNum = 9
    private var crop = false

    fun themeStyle(styleId: Int) = apply { this.styleId = styleId }
    fun isCamera(enable: Boolean) = this
    fun enableCrop(enable: Boolean) = apply { crop = enable }
    fun withAspectRatio(x: Int, y: Int) = this
    fun maxSelectNum(max: Int) = apply { maxSelectNum = max }
    fun selectionMode(mode: Int) = apply { selectionMode = mode }
    fun videoMaxSecond(seconds: Int) = this
    fun videoMinSecond(seconds: Int) = this

    fun forResult(requestCode: Int) {
        selector.startForResult(
            Intent(selector.context, PictureSelectorActivity::class.java)
                .putExtra(PictureConfig.EXTRA_STYLE, styleId)
                .putExtra(PictureConfig.EXTRA_MIME, mimeType)
                .putExtra(PictureConfig.EXTRA_CAMERA, camera)
                .putExtra(PictureConfig.EXTRA_MODE, selectionMode)
                .putExtra(PictureConfig.EXTRA_MAX, maxSelectNum)
                .putExtra(PictureConfig.EXTRA_CROP, crop),
            requestCode
        )
    }

    fun openExternalPreview(position: Int, medias: List<LocalMedia>) {
        selector.start(
            Intent(selector.context, PicturePreviewActivity::class.java)
                .putExtra(PictureConfig.EXTRA_STYLE, styleId)
                .putExtra(PictureConfig.EXTRA_POSITION, position)
                .putParcelableArrayListExtra(PictureConfig.EXTRA_PREVIEW_LIST, ArrayList(medias))
        )
    }
}
