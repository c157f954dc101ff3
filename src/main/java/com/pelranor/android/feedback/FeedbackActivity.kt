/*
 * Collects written feedback with optional chosen media, uploads the media first when needed, and
 * then posts the text and media URLs as one JSON body. The done button checks the text length,
 * decides whether to upload, and then calls postFeedback, either directly or from the upload
 * callback. The body, uploadedPaths and the calls collection are shared state across taps. Each
 * request is stored in calls so that onDestroy can cancel whatever is still pending.
 */
package com.pelranor.android.feedback

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.rest.CommonApi
import com.pelranor.android.view.ChooseImageVideoFragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.config.PictureMimeType
import java.io.FileOutputStream
import kotlin.io.createTempFile

class FeedbackActivity : BaseActivity() {

    /**
     * Reused across taps; holds "content" plus, after a successful upload, either "image" or
     * "video", so a retry after a failed feedback post reuses those URLs instead of uploading
     * again.
     */
    val body = JsonObject()
    /**
     * Paths of the chosen media whose URLs the body holds; those URLs are posted only while the
     * same media is chosen.
     */
    private var uploadedPaths = listOf<String>()
    /**
     * Assigned in onCreate from the layout; its images list is the current media selection read on
     * each tap.
     */
    private lateinit var chooseImageVideoFragment: ChooseImageVideoFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        val charCounterLabel = findViewById<TextView>(R.id.charCounterLabel)
        charCounterLabel.text = getString(R.string.char_counter, 0)
        chooseImageVideoFragment = supportFragmentManager.findFragmentById(R.id.mediaFragment) as ChooseImageVideoFragment
        val contentField = findViewById<EditText>(R.id.contentField)
        contentField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counts the characters currently in the field after each edit, so pasting or
                // deleting updates the label too.
                charCounterLabel.text = getString(R.string.char_counter, contentField.text.length)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        val doneButton = findViewById<TextView>(R.id.doneButton)
        doneButton.setOnClickListener {
            // The minimum is 10 characters: with 9 typed, only the hint toast appears and no
            // request is made.
            if (findViewById<EditText>(R.id.contentField).text.length < 10) {
                Toast.makeText(this, R.string.feedback_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val hud = showSpinIndicator()
            // The paths are compared in order. For example, if [a, b] was uploaded and [a] is now
            // chosen, the old URLs are removed so the media is uploaded again.
            if (chooseImageVideoFragment.images.map { it.path } != uploadedPaths) {
                body.remove("image")
                body.remove("video")
            }
            // With no media, only the text is posted. If URLs are still held, the upload is
            // skipped. Otherwise the upload runs first.
            if (chooseImageVideoFragment.images.isEmpty()) {
                postFeedback(hud)
            } else if (body.has("image") || body.has("video")) {
                postFeedback(hud)
            } else {
                val images = chooseImageVideoFragment.images
                val paths = images.map { it.path }.toMutableList()
                // This is recorded before the upload finishes. If the upload fails, the body still
                // has neither key, so the next tap uploads again.
                uploadedPaths = paths.toList()
                // Videos also upload a generated cover image as the last entry
                if (PictureMimeType.isVideo(images.first().pictureType)) {
                    val thumb = ThumbnailUtils.createVideoThumbnail(images.first().path, MediaStore.Video.Thumbnails.MINI_KIND)
                    if (thumb != null) {
                        val thumbFile = createTempFile(suffix = ".png")
                        // PNG is lossless, so the quality argument of 80 has no effect on the
                        // output.
                        FileOutputStream(thumbFile).use { thumb.compress(Bitmap.CompressFormat.PNG, 80, it) }
                        paths.add(thumbFile.absolutePath)
                    }
                }

                val call = CommonApi.uploadImages(paths) { success, results, msg ->
                    // The finished call is removed from calls so onDestroy only cancels requests
                    // that are still pending, such as the feedback call posted below.
                    calls.clear()
                    if (success) {
                        results?.let {
                            // The cover path was appended after the video, so for paths [video,
                            // cover] the first result gives video_url and the last gives
                            // cover_url.
                            if (PictureMimeType.isVideo(images.first().pictureType)) {
                                val jsonArray = JsonArray()
                                val video = JsonObject()
                                video.addProperty("video_url", results.first().url)
                                video.addProperty("cover_url", results.last().url)
                                jsonArray.add(video)
                                body.add("video", jsonArray)
                            } else {
                                // Each uploaded image becomes one {"url"} object, in the order the
                                // results arrive.
                                val jsonArray = JsonArray()
                                for (result in results) {
                                    val image = JsonObject()
                                    image.addProperty("url", result.url)
                                    jsonArray.add(image)
                                }
                                body.add("image", jsonArray)
                            }
                            postFeedback(hud)
                        }
                    } else {
                        // On failure the body is left unchanged, so the next tap retries the
                        // upload.
                        hud.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                // Stored so that onDestroy can cancel the upload if the activity closes first.
                calls.add(call)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun postFeedback(hud: KProgressHUD) {
        // Content is read again on each attempt, so a retry sends the text as it is now.
        val contentField = findViewById<EditText>(R.id.contentField)
        body.addProperty("content", contentField.text.toString())
        // The spinner is dismissed in both outcomes and the server message is shown either way.
        // Only success closes the screen; on failure it stays open for another try.
        val call = CommonApi.feedback(body) { success, _, msg ->
            hud.dismiss()
            if (success) {
                finish()
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            calls.clear()
        }
        calls.add(call)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still held in calls when the activity is destroyed.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }
}
