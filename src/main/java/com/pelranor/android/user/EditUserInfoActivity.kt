/*
 * Lets the signed-in user edit their nickname, introduction and avatar, starting from the values
 * in User.self. An avatar is chosen through AvatarOptions and PictureSelector, comes back in
 * onActivityResult under request code 16, and is held in newAvatar. Saving first uploads any new
 * avatar, puts the returned URL in newAvatar.compressPath, and then sends all three fields in one
 * update. The saved flag is cleared by each edit or new pick and set only by a successful update,
 * and it decides how back presses behave. Every network call is kept in calls so onDestroy can
 * cancel it.
 */
package com.pelranor.android.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import retrofit2.Call

class EditUserInfoActivity : BaseActivity() {
    /**
     * Cropped image picked this session. While it is non-null, hasDiff is true and a save uploads
     * it before the profile update.
     */
    private var newAvatar: LocalMedia? = null
    /**
     * Starts false, so even the first back press goes through the hasDiff check.
     */
    private var saved: Boolean = false
    /**
     * Calls started by uploads and updates, kept only so onDestroy can cancel them.
     */
    private val calls = mutableListOf<Call<*>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_user_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        findViewById<ImageView>(R.id.avatarView).apply {
            clipToOutline = true
        }

        // When User.self is null the fields stay empty and picCoverView stays visible.
        User.self?.apply {
            findViewById<EditText>(R.id.usernameField).setText(nickName)
            findViewById<EditText>(R.id.descField).setText(introduction)
            if (!headImage.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.picCoverView).apply {
                    visibility = View.GONE
                }
                Glide.with(this@EditUserInfoActivity).load(headImage)
                    .into(findViewById<ImageView>(R.id.avatarView))
            }
        }


        findViewById<ImageView>(R.id.avatarView).setOnClickListener {
            pickAvatar()
        }

        findViewById<ImageView>(R.id.picCoverView).setOnClickListener {
            pickAvatar()
        }

        // Any edit clears saved, even one that restores the old text. hasDiff still compares the
        // real values on back.
        findViewById<EditText>(R.id.usernameField).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                saved = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<EditText>(R.id.descField).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                saved = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun pickAvatar() {
        // Both branches crop to 1:1 and report under request code 16, the value onActivityResult
        // matches.
        AvatarOptions { fromCamera ->
            if (fromCamera) {
                PictureSelector.create(this@EditUserInfoActivity)
                    .openCamera(PictureMimeType.ofImage())
                    .enableCrop(true)
                    .withAspectRatio(1, 1)
                    .forResult(16)

            } else {
                PictureSelector.create(this@EditUserInfoActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(false)
                    .enableCrop(true)
                    .withAspectRatio(1, 1)
                    .maxSelectNum(1)
                    .forResult(16)
            }
        }.show(supportFragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick returns here, so an earlier newAvatar is kept.
        if (Activity.RESULT_OK != resultCode) return

        when (requestCode) {
            // avatar picker result
            16 -> {

                saved = false
                // Only the first item is used. Its cutPath, the cropped file, is shown now and
                // uploaded on save.
                newAvatar = PictureSelector.obtainMultipleResult(data)?.first()

                Glide.with(this)
                    .load(newAvatar!!.cutPath)
                    .into(findViewById<ImageView>(R.id.avatarView))
            }

        }
    }


    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        } else {
            // With changes, the dialog either saves and stays on screen, so a later back press
            // leaves because saved is true, or it drops the changes and finishes.
            if (hasDiff()) {
                ConfirmDialog(this) { saveConfirmed ->
                    if (saveConfirmed) {
                        onClickSave()
                    } else {
                        finish()
                    }
                }.show()
            } else finish()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)
        // The save item is wired through its action view's click listener, not through
        // onOptionsItemSelected.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickSave()
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun hasDiff(): Boolean {
        // Field text is trimmed before comparing. A null introduction counts as "", but a null
        // nickName does not. An empty name field then differs from a null nickName, because null
        // != "".
        return newAvatar != null || (User.self?.nickName != findViewById<EditText>(R.id.usernameField).text.toString()
            .trim() || (User.self?.introduction ?: "") != findViewById<EditText>(R.id.descField).text.toString()
            .trim())
    }

    private fun onClickSave() {
        // With nothing changed, save does nothing and shows no message.
        if (hasDiff()) {
            val hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setSize(160, 160)
                .setLabel(getString(R.string.please_wait))
                .show()


            if (newAvatar != null) {
                // The upload must finish first, so the update can send the server URL in place of
                // the local path.
                CommonApi.uploadImages(listOf(newAvatar!!.cutPath)) { success, images, msg ->
                    if (success) {
                        newAvatar?.compressPath = images?.firstOrNull()?.url

                        updateUserInfo(hud)
                    } else {
                        hud.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }.run {
                    calls.add(this)
                }
            } else {
                updateUserInfo(hud)
            }
        }
    }

    private fun updateUserInfo(hud: KProgressHUD) {
        User.updateInfo(JsonObject().apply {
            addProperty(
                "nick_name",
                findViewById<EditText>(R.id.usernameField).text.toString().trim()
            )
            // When the avatar is unchanged, the current headImage is sent again so the update
            // keeps it.
            addProperty("head_image", if (newAvatar != null) newAvatar?.compressPath else User.self?.headImage)
            addProperty("introduction", findViewById<EditText>(R.id.descField).text.toString().trim())
        }) { success, _, msg ->
            hud.dismiss()
            if (success) {
                // Only a saved update lets the next back press leave without asking.
                saved = true
                // Reloads the user so User.self shows the saved values.
                User.refreshInfo()
            }
            // Shows the server message for both success and failure.
            Toast.makeText(this@EditUserInfoActivity, msg, Toast.LENGTH_SHORT).show()
        }.run {
            calls.add(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // The toolbar arrow goes through onBackPressed, so it gets the same unsaved-changes
        // prompt.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels every request this screen started, whether it has finished or not.
        calls.forEach { it.cancel() }
    }
}
