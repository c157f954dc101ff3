// Stand-in for PictureSelector: com.luck.picture.lib.PictureSelectorActivity, the picker screen.
// Lists the pictures and/or videos found (newest first) under the device's public Pictures, DCIM and Movies
// folders and the app's external files folder, one CheckBox row each (text = file name), and a Done
// button. Done returns RESULT_OK with the checked files as LocalMedia (PictureSelector.obtainMultipleResult
// reads them), or RESULT_CANCELED when none is checked. A run puts files there, e.g.
//   File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.jpg").writeBytes(...)
package com.luck.picture.lib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import java.io.File

class PictureSelectorActivity : Activity() {
    private val rows = mutableListOf<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(PictureConfig.EXTRA_STYLE, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val mime = intent.getIntExtra(PictureConfig.EXTRA_MIME, PictureMimeType.ofAll())
        val max = intent.getIntExtra(PictureConfig.EXTRA_MAX, 9).coerceAtLeast(1)
        val single = intent.getIntExtra(PictureConfig.EXTRA_MODE, PictureConfig.MULTIPLE) == PictureConfig.SINGLE || max == 1
        val crop = intent.getBooleanExtra(PictureConfig.EXTRA_CROP, false)

        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mediaFiles(mime).forEach { file ->
            list.addView(CheckBox(this).apply {
                text = file.name
                tag = file
                setOnCheckedChangeListener { box, checked ->
                    if (!checked) return@setOnCheckedChangeListener
                    if (single) rows.filter { it !== box }.forEach { it.isChecked = false }
                    else if (rows.count { it.isChecked } > max) box.isChecked = false
                }
            }.also { rows.add(it) })
        }
        if (rows.isEmpty()) list.addView(TextView(this).apply { text = "No pictures or videos on this device" })

        val title = if (intent.getBooleanExtra(PictureConfig.EXTRA_CAMERA, false)) "Camera" else "Gallery"
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@PictureSelectorActivity).apply {
                text = if (single) title else "$title (up to $max)"
                textSize = 18f
            })
            addView(ScrollView(this@PictureSelectorActivity).apply { addView(list) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(this@PictureSelectorActivity).apply {
                text = "Done"
                setOnClickListener { finishWith(crop) }
            })
        })
    }

    private fun finishWith(crop: Boolean) {
        val picked = rows.filter { it.isChecked }.map { it.tag as File }.map { file ->
            LocalMedia().apply {
                path = file.absolutePath
                pictureType = PictureMimeType.of(file)
                if (crop) cutPath = file.absolutePath
            }
        }
        if (picked.isEmpty()) setResult(RESULT_CANCELED)
        else setResult(RESULT_OK, Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, ArrayList(picked)))
        finish()
    }

    /**
     * The real picker lists media through the system MediaStore; this stub only walks these four
     * folders, four levels deep, and judges each file's kind by its extension.
     */
    private fun mediaFiles(mime: Int): List<File> {
        val roots = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES)
            .map { Environment.getExternalStoragePublicDirectory(it) } + listOfNotNull(getExternalFilesDir(null))
        return roots.filterNotNull().filter { it.isDirectory }
            .flatMap { root -> root.walkTopDown().maxDepth(4).filter { it.isFile }.toList() }
            .distinctBy { it.canonicalPath }
            .filter { file ->
                val type = PictureMimeType.of(file) ?: return@filter false
                when (mime) {
                    PictureMimeType.ofImage() -> type.startsWith("image")
                    PictureMimeType.ofVideo() -> type.startsWith("video")
                    else -> true
                }
            }
            .sortedByDescending { it.lastModified() }
    }
}
