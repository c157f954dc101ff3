/*
 * Shows the same kind of prize card as GetPrizeDialog from a different layout, with no QR code and
 * so no preview. It is sized to 85% of the screen width and filled once in onCreate from the given
 * UserCoupon: avatar, business name, coupon name and pickup address. The close button dismisses
 * it.
 */
package com.pelranor.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.model.UserCoupon
import android.widget.FrameLayout

class PrizePickedDialog(context: Context, private val userCoupon: UserCoupon) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = View.inflate(context, R.layout.prize_picked_dialog, null)
        setContentView(view)
        // Applied after setContentView to fit the content FrameLayout: 85% of screen width,
        // WRAP_CONTENT height.
        view.layoutParams =
            FrameLayout.LayoutParams((ScreenUtils.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<ImageView>(R.id.avatarView).apply {
            // Clips the avatar to the view's outline, such as a round background shape.
            clipToOutline = true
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
            // The address and detailed address are concatenated as they are, with no space between
            // them.
            text = context.getString(
                R.string.get_prize_address_format,
                (userCoupon.coupon.businessInfo.address + userCoupon.coupon.businessInfo.detailedAddress)
            )
        }
    }
}
