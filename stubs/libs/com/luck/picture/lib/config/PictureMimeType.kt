// Stand-in for PictureSelector: com.luck.picture.lib.config.PictureMimeType. The picker's media kinds,
// and the MIME type (LocalMedia.pictureType, e.g. "image/jpeg", "video/mp4") of a file by its extension.
package com.luck.picture.lib.config

import java.io.File

object PictureMimeType {
    @JvmStatic
    fun ofAll() = 0

    @JvmStatic
    fun ofImage() = 1

    @JvmStatic
    fun ofVideo() = 2

    @JvmStatic
    fun isVideo(pictureType: String?) = pictureType?.startsWith("video") == true

    private val types = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp",
        "mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska",
        "mov" to "video/quicktime"
    )

    /** The MIME type of a picture or video file, or null for other files. */
    internal fun of(file: File) = types[file.extension.lowercase()]
}
