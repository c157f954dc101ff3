/*
 * Shows the signed-in user's business QR code as a poster and lets it be shared to a WeChat chat
 * or Moments, or saved as a PNG. Glide loads the image in onCreate and, once it is ready, fills
 * shareBitmap. The share button ignores taps until then, so ShareActionDialog, which receives the
 * three handler lambdas, only opens after the load has succeeded. Sharing goes through
 * App.self.wxApi.
 */
package com.pelranor.android.invite

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.pelranor.android.App
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.model.User
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import kotlinx.android.synthetic.main.activity_invite_merchant.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

private const val TAG = "InviteMerchantActivity"

class InviteMerchantActivity : BaseActivity() {

    /**
     * Null until Glide delivers the poster; only onResourceReady assigns it.
     */
    private var shareBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_merchant)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        // User.self and its businessInfo must be non-null here, or onCreate throws. A CustomTarget
        // is used instead of loading straight into the view so the code can resize the view and
        // keep a bitmap of the drawable.
        Glide.with(posterView).load(User.self!!.businessInfo!!.qrCode).into(object : CustomTarget<Drawable>() {
            // Left empty, so the view and shareBitmap keep the last loaded image.
            override fun onLoadCleared(placeholder: Drawable?) {

            }

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                posterView.setImageDrawable(resource)
                // Full width and a fixed 2000-pixel height; minimumHeight is also set so measuring
                // cannot shrink the view below that.
                posterView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, 2000)
                posterView.minimumHeight = 2000

                shareBitmap = resource.toBitmap()
            }

        })
        shareButton.setOnClickListener {
            // Returns early until the image has loaded, so the handlers' shareBitmap!! cannot fail
            // when they are reached from this button.
            shareBitmap ?: return@setOnClickListener
            ShareActionDialog(onClickShareSession, onClickShareMoment, onClickSaveImage).show(supportFragmentManager, "")
        }
    }

    /**
     * Sends the image to a single chat: WXImageObject carries the full bitmap and thumbData a
     * small PNG preview, and transaction labels the request.
     */
    private val onClickShareSession: () -> Unit = {
        val wxMediaMessage = WXMediaMessage(WXImageObject(shareBitmap)).apply {
            // Scaling ignores aspect ratio, so a 1080 by 2000 poster becomes a 200 by 200 square
            // thumbnail; PNG is lossless, so the quality value 100 has no effect.
            thumbData = Bitmap.createScaledBitmap(shareBitmap!!, 200, 200, true).run {
                ByteArrayOutputStream().apply {
                    compress(Bitmap.CompressFormat.PNG, 100, this)
                }.toByteArray()
            }
        }
        SendMessageToWX.Req().apply {
            message = wxMediaMessage
            scene = SendMessageToWX.Req.WXSceneSession
            transaction = "share_session"
        }.also {
            // When wxApi is null the request is dropped and the user sees nothing.
            App.self.wxApi?.sendReq(it)
        }
    }

    /**
     * Same as the chat share, but the message targets the Moments timeline and carries a title and
     * description.
     */
    private val onClickShareMoment: () -> Unit = {
        val wxMediaMessage = WXMediaMessage(WXImageObject(shareBitmap)).apply {
            thumbData = Bitmap.createScaledBitmap(shareBitmap!!, 200, 200, true).run {
                ByteArrayOutputStream().apply {
                    compress(Bitmap.CompressFormat.PNG, 100, this)
                }.toByteArray()
            }
            title = "test"
            description = "description"
        }
        SendMessageToWX.Req().apply {
            message = wxMediaMessage
            scene = SendMessageToWX.Req.WXSceneTimeline
            transaction = "share_moments"
        }.also {
            App.self.wxApi?.sendReq(it)
        }
    }

    /**
     * The file goes in the public DCIM folder and is named by the current milliseconds, so each
     * save makes a new file.
     */
    private val onClickSaveImage: () -> Unit = {
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "${System.currentTimeMillis()}.png"
        ).apply {
            createNewFile()
        }.also {
            FileOutputStream(it).use { out ->
                shareBitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            // use has already flushed and closed the stream before the toast appears.
            Toast.makeText(this, R.string.save_image_success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts like the back key, and the result from super still decides
        // whether the event counts as handled.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
