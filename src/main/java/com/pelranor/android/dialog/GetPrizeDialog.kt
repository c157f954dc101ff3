/*
 * Shows a prize card in a plain Dialog set to 85% of the screen width. The card holds an avatar,
 * the business name, the coupon name, the pickup address and a QR code image, all read from the
 * UserCoupon passed in. All views are filled once in onCreate, after the layout is inflated and
 * set as content, and Glide loads both images by URL. Tapping the QR code opens a full-screen
 * preview through PictureSelector on the owner fragment, and the close button dismisses the
 * dialog.
 */
package com.pelranor.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.model.UserCoupon
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia

class GetPrizeDialog(
    context: Context,
    private val owner: Fragment,
    private val userCoupon: UserCoupon
) : Dialog(
    context
) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = View.inflate(context, R.layout.get_prize_dialog, null)
        setContentView(view)
        // Set after setContentView so the params match the content FrameLayout: 85% of screen
        // width (1080 px gives 918 px), height WRAP_CONTENT.
        view.layoutParams =
            FrameLayout.LayoutParams((ScreenUtils.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<ImageView>(R.id.avatarView).apply {
            clipToOutline = true
            // clipToOutline trims the loaded image to the view's outline, for example the shape of
            // its background drawable.
            Glide.with(this).load(userCoupon.coupon.userInfo.headImage).into(this)
        }

        findViewById<TextView>(R.id.titleLabel).apply {
            text = userCoupon.coupon.businessInfo.name
        }

        findViewById<ImageView>(R.id.closeButton).apply {
            setOnClickListener {
                dismiss()
            }
        }

        findViewById<TextView>(R.id.prizeTitleLabel).apply {
            text = userCoupon.coupon.name
        }

        findViewById<TextView>(R.id.getPrizeAddressLabel).apply {
            // The address and the detailed address are joined with no separator, then placed into
            // the format string.
            text = context.getString(
                R.string.get_prize_address_format,
                (userCoupon.coupon.businessInfo.address + userCoupon.coupon.businessInfo.detailedAddress)
            )
        }

        findViewById<ImageView>(R.id.qrCodeView).apply {
            Glide.with(this).load(userCoupon.qrCode).into(this)
            setOnClickListener {
                // The preview is created from the owner fragment, not from this dialog, and opens
                // at index 0 of a one-item list that holds the QR code URL.
                PictureSelector.create(owner).themeStyle(R.style.picture_default_style)
                    .openExternalPreview(
                        0, listOf(LocalMedia().apply {
                            path = userCoupon.qrCode
                        })
                    )
            }
        }
    }
}
