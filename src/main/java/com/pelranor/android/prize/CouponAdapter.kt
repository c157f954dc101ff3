/*
 * Binds each UserCoupon to an item_coupon card. The owning screen assigns the two click callbacks,
 * and each receives the coupon of the tapped row. The list is held by reference, so the owner must
 * notify this adapter after changing it.
 */
package com.pelranor.android.prize

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.model.UserCoupon

/**
 * Prize cards: the merchant, the prize, its expiry and two actions, get the prize (or see it
 * picked) and enter the merchant's page.
 */
class CouponAdapter(private val context: Context, private val coupons: MutableList<UserCoupon>) :
    RecyclerView.Adapter<CouponAdapter.ViewHolder>() {

    /**
     * Both callbacks default to doing nothing, so taps made before the owner assigns them are
     * ignored.
     */
    var onClickGetPrize: (UserCoupon) -> Unit = {}
    var onClickEnterMerchantPage: (UserCoupon) -> Unit = {}

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userCoupon = coupons[position]
        holder.itemView.apply {
            Glide.with(this).load(userCoupon.coupon.userInfo.headImage).into(findViewById<ImageView>(R.id.avatarView))
            findViewById<TextView>(R.id.titleLabel).text = userCoupon.coupon.businessInfo.name
            findViewById<TextView>(R.id.prizeTitleLabel).text = userCoupon.coupon.name
            // Without an expiry time the text is set to null, which clears a date left on a
            // recycled card.
            findViewById<TextView>(R.id.expireLabel).text =
                userCoupon.expireTime?.let { context.getString(R.string.prize_expire_format, DateFormat.format("yyyy-MM-dd", it)) }
            findViewById<TextView>(R.id.getPrizeButton).apply {
                // A null usedTime means the prize is not picked yet. The button stays clickable in
                // both states, so onClickGetPrize decides what to do.
                setText(if (userCoupon.usedTime == null) R.string.action_get_prize else R.string.prize_picked)
                setOnClickListener { onClickGetPrize(userCoupon) }
            }
            findViewById<TextView>(R.id.enterMerchantButton).setOnClickListener { onClickEnterMerchantPage(userCoupon) }
        }
    }

    override fun getItemCount() = coupons.size
}
