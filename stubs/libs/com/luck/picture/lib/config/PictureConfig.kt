// Stand-in for PictureSelector: com.luck.picture.lib.config.PictureConfig (selection modes and the
// stand-in's Intent keys).
package com.luck.picture.lib.config

object PictureConfig {
    const val SINGLE = 1
    const val MULTIPLE = 2

    internal const val EXTRA_RESULT_SELECTION = "extra_result_media"
    internal const val EXTRA_PREVIEW_LIST = "extra_preview_list"
    internal const val EXTRA_POSITION = "position"
    internal const val EXTRA_STYLE = "style"
    internal const val EXTRA_MIME = "mime"
    internal const val EXTRA_CAMERA = "camera"
    internal const val EXTRA_MODE = "selection_mode"
    internal const val EXTRA_MAX = "max_select_num"
    internal const val EXTRA_CROP = "crop"
}
