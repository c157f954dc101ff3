/*
 * Lets the user write text, choose images or one video, and publish a moment. On save the content
 * is checked, the chosen media are uploaded through CommonApi (a video also gets a generated PNG
 * cover), and the returned URLs go into body before Moment.publish sends it. The fields body and
 * uploadedPaths outlive a failed attempt, so a retry with the same media skips the upload. Every
 * request in flight is kept in calls and cancelled in onDestroy.
 */
package com.pelranor.android.moments

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.holder.showSuccessIndicator
import com.pelranor.android.model.Moment
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.view.ChooseImageVideoFragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.config.PictureMimeType

import java.io.FileOutputStream

import kotlin.io.createTempFile

class PublishMomentActivity : BaseActivity() {
    /**
     * The body keeps its fields across save attempts. Media URLs stored by an earlier attempt are
     * reused instead of being uploaded again while the same media is chosen (uploadedPaths); the
     * content is read again on each attempt.
     */
    private val body = JsonObject()
    /**
     * Local paths of the media from the last upload, thumbnail excluded; they are compared with
     * the current selection to tell whether the stored URLs still match it.
     */
    private var uploadedPaths = listOf<String>()
    private var saved: Boolean = false

    private lateinit var chooseImageVideoFragment: ChooseImageVideoFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_moment)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        supportFragmentManager.beginTransaction()
                .run {
                    // The fragment is kept in a field because onClickSave and hasDiff read its
                    // selected media.
                    chooseImageVideoFragment = ChooseImageVideoFragment()
                    replace(R.id.container, chooseImageVideoFragment)
                }
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reply_comment, menu)
        // Only the first menu item's action view is wired to save, so the tap goes to its click
        // listener instead of onOptionsItemSelected.
        menu?.getItem(0)?.actionView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickSave()
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    private fun onClickSave() {
        if (validContent()) {
            val progressHud: KProgressHUD = showSpinIndicator()
            // The list comparison depends on order. For example, if [a, b] was uploaded and the
            // selection is now [a], the old image and video entries are dropped and the media will
            // be uploaded again.
            if (chooseImageVideoFragment.images.map { it.path } != uploadedPaths) {
                body.remove("image")
                body.remove("video")
            }
            // With no media chosen, only the text is posted, and any old media entries were
            // already removed above.
            if (chooseImageVideoFragment.images.isEmpty()) {
                postMoment(progressHud)
                return
            }
            if (!body.has("image") && !body.has("video")) {
                val images = chooseImageVideoFragment.images
                // The list is mutable so the cover path can be appended; uploadedPaths is copied
                // before that, so it holds only media paths.
                val paths = images.map { localMedia -> localMedia.path }.toMutableList()
                uploadedPaths = paths.toList()
                // 上传视频缩略图
                if (PictureMimeType.isVideo(images.first().pictureType)) {
                    val thumbnail = ThumbnailUtils.createVideoThumbnail(images.first().path, MediaStore.Images.Thumbnails.MINI_KIND)
                    if (thumbnail != null) {
                        val file = createTempFile(suffix = ".png")
                        // Writes the thumbnail as a PNG at quality 100, and use closes the stream
                        // afterwards.
                        FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        paths.add(file.absolutePath)
                    }
                }
                val call = CommonApi.uploadImages(paths) { succeed, results, message ->
                    if (succeed) {
                        if (results != null) {
                            // This takes the first result as the video and the last as the cover,
                            // matching the order of paths. With a single result, both URLs are the
                            // same.
                            if (PictureMimeType.isVideo(images.first().pictureType)) {
                                val array = JsonArray()
                                val video = JsonObject()
                                video.addProperty("video_url", results.first().url)
                                video.addProperty("cover_url", results.last().url)
                                array.add(video)
                                body.add("video", array)
                            } else {
                                val array = JsonArray()
                                // Each uploaded image becomes an object of the form {"url": ...}
                                // in the image array.
                                results.forEach { resource ->
                                    val image = JsonObject()
                                    image.addProperty("url", resource.url)
                                    array.add(image)
                                }
                                body.add("image", array)
                            }
                            postMoment(progressHud)
                        }
                    } else {
                        progressHud.dismiss()
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
                // The upload call is registered so onDestroy can cancel it.
                calls.add(call)
            } else postMoment(progressHud)
        }
    }

    private fun postMoment(progressHud: KProgressHUD) {
        // The text is read on each attempt, and it is trimmed.
        body.addProperty("content", findViewById<EditText>(R.id.contentField).text.toString().trim())
        val call = Moment.publish(body) { succeed, moment, message ->
            progressHud.dismiss()
            if (succeed) {
                val successHud = showSuccessIndicator()
                // The success indicator stays for 2000 ms, and then the screen closes.
                findViewById<EditText>(R.id.contentField).postDelayed({
                    successHud.dismiss()
                    finish()
                }, 2000)
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            // The list of calls is cleared once the publish response arrives, on success or
            // failure alike.
            calls.clear()
        }
        calls.add(call)
    }

    private fun validContent(): Boolean {
        // Text made only of whitespace passes this check, and postMoment then trims it to an empty
        // string.
        if (findViewById<EditText>(R.id.contentField).text.isEmpty()) {
            Toast.makeText(this, R.string.moment_miss_content, Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        } else if (hasDiff()) {
            // The dialog's boolean chooses between saving and leaving without saving.
            ConfirmDialog(this) {
                if (it) onClickSave() else finish()
            }.show()
        } else finish()
    }

    /**
     * Returns true when any media is chosen or the text field is not empty.
     */
    private fun hasDiff() = chooseImageVideoFragment.images.isNotEmpty() ||
            findViewById<EditText>(R.id.contentField).text.isNotEmpty()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow goes through the same unsaved-changes check as the back key.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels each upload or publish call that is still held when the activity is destroyed.
        for (call in calls) {
            call.cancel()
        }
        calls.clear()
    }
}
