/*
 * Shows the signed-in user's profile page, opens other screens from its rows, and shows or hides
 * merchant-only rows based on the user's business data. onViewCreated sets the click listeners
 * once and paints straight away from the cached User.self if there is one. onResume, for a
 * logged-in user, calls User.refreshInfo and repaints in its callback. refreshView reads
 * businessInfo and its auditStatus to choose which rows are visible. The click handlers read
 * User.self again when tapped, so they follow what it holds then rather than what was last drawn.
 */
package com.pelranor.android.dashboard.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.pelranor.android.R
import com.pelranor.android.authenticate.MerchantAuthenticateActivity
import com.pelranor.android.feedback.FeedbackActivity
import com.pelranor.android.invite.InviteMerchantActivity
import com.pelranor.android.merchant.ApplyJoinActivity
import com.pelranor.android.merchant.FansListActivity
import com.pelranor.android.merchant.FollowListActivity
import com.pelranor.android.merchant.JoinSuccessActivity
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.User
import com.pelranor.android.moments.MineMomentActivity
import com.pelranor.android.prize.PrizeActivity
import com.pelranor.android.settings.SettingsActivity

class MineFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Routing by audit status: with no businessInfo the apply form opens; status 1 opens the
        // success screen; status 2 shows a denial toast and reopens the form with the edit extra;
        // status 0 opens a plain form. Any other value, or a null status, does nothing, e.g. a
        // status of 3 leaves the tap silent.
        requireView().findViewById<TextView>(R.id.applyJoinView).setOnClickListener {
            val businessInfo = User.self?.businessInfo
            if (businessInfo == null) {
                startActivity(Intent(context, ApplyJoinActivity::class.java))
            } else {
                // This reads User.self again instead of reusing businessInfo, so a value changed
                // between the two reads is what decides the branch.
                val auditStatus = User.self?.businessInfo?.auditStatus
                if (auditStatus != null && auditStatus == 1) {
                    val intent = Intent(context, JoinSuccessActivity::class.java)
                    startActivity(intent)
                } else if (auditStatus != null && auditStatus == 2) {
                    Toast.makeText(
                        context, R.string.join_merchant_denied, Toast.LENGTH_SHORT
                                  ).show()
                    val intent = Intent(context, ApplyJoinActivity::class.java)
                    // This is the only path here that passes the edit extra to ApplyJoinActivity.
                    intent.putExtra("edit", true)
                    startActivity(intent)
                } else if (auditStatus != null && auditStatus == 0) {
                    startActivity(Intent(context, ApplyJoinActivity::class.java))
                }
            }
        }
        requireView().findViewById<TextView>(R.id.merchantCertificationLabel)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            context, MerchantAuthenticateActivity::class.java
                                  )
                                 )
                }
        // Only status 1 opens the merchant screen, passing businessId as merchantId and the user
        // id as userId. No businessInfo and every other status, null included, end in a toast.
        // refreshView hides this row unless the status is 1, so the toasts only show when
        // User.self has changed since the last paint.
        requireView().findViewById<TextView>(R.id.enterMerchantView).setOnClickListener {
            val businessInfo = User.self?.businessInfo
            if (businessInfo == null) {
                Toast.makeText(
                    context, R.string.not_apply_join_merchant_yet, Toast.LENGTH_SHORT
                              ).show()
            } else {
                val auditStatus = User.self?.businessInfo?.auditStatus
                if (auditStatus != null && auditStatus == 1) {

                    val intent = Intent(context, MerchantActivity::class.java)
                    intent.putExtra("merchantId", User.self?.businessInfo?.businessId)
                    intent.putExtra("userId", User.self?.userId)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        context, R.string.not_allow_enter_merchant, Toast.LENGTH_SHORT
                                  ).show()
                }
            }
        }
        val avatarView = requireView().findViewById<ImageView>(R.id.avatarView)
        // Clips the avatar image to the view's outline, so the loaded picture takes the outline's
        // shape.
        avatarView.clipToOutline = true
        requireView().findViewById<TextView>(R.id.mineActivityLabel).setOnClickListener {
            startActivity(Intent(context, MineMomentActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.settingsLabel).setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }
        // Both followView and myFollowLabel open FollowListActivity. refreshView shows
        // myFollowLabel only to users without businessInfo.
        requireView().findViewById<View>(R.id.followView).setOnClickListener {
            startActivity(Intent(context, FollowListActivity::class.java))
        }
        requireView().findViewById<View>(R.id.fansView).setOnClickListener {
            startActivity(Intent(context, FansListActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.myGiftLabel).setOnClickListener {
            startActivity(Intent(context, PrizeActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.inviteMerchantLabel).setOnClickListener {
            val intent = Intent(context, InviteMerchantActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.userFeedbackLabel).setOnClickListener {
            val intent = Intent(context, FeedbackActivity::class.java)
            startActivity(intent)
        }
        // Paints at once from the cached user. If User.self is null, the layout's default contents
        // stay until the refresh in onResume repaints.
        User.self?.let { refreshView(it) }
        requireView().findViewById<TextView>(R.id.myFollowLabel).setOnClickListener {
            startActivity(Intent(context, FollowListActivity::class.java))
        }
    }


    private fun refreshView(user: User) {
        // Glide needs a non-null context, so calling this while detached throws here rather than
        // loading into a dead view.
        Glide.with(context ?: throw NullPointerException()).load(user.headImage)
                .into(requireView().findViewById<ImageView>(R.id.avatarView))
        requireView().findViewById<TextView>(R.id.nameLabel).text = user.nickName
        requireView().findViewById<TextView>(R.id.descLabel).text =
                user.introduction
        // The score row shows the business light value and the rate row shows the user's own
        // score. Any missing link shows "0", e.g. a user with no businessInfo gets "0" for score
        // and fans.
        requireView().findViewById<TextView>(R.id.scoreLabel).text =
                user.businessInfo?.light?.toString() ?: "0"
        requireView().findViewById<TextView>(R.id.rateLabel).text =
                user.score?.toString() ?: "0"
        requireView().findViewById<TextView>(R.id.fansLabel).text =
                user.businessInfo?.fansCount?.toString() ?: "0"
        requireView().findViewById<TextView>(R.id.likeMerchantLabel).text =
                user.focusBusinessCount?.toString() ?: "0"

        // A null businessInfo makes the safe call yield null, which is not 1, so the merchant rows
        // are hidden.
        if (user.businessInfo?.auditStatus == 1) {
            requireView().findViewById<TextView>(R.id.enterMerchantView).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.merchantInfoView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.enterMerchantView).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.merchantInfoView).visibility =
                View.GONE
        }

        // The icon is set as the relative end drawable, so it follows the name on the reading side
        // in both LTR and RTL layouts. An auditStatus of 1 already implies a non-null
        // certification.
        if (user.businessInfo?.certification != null && user.businessInfo?.certification?.auditStatus == 1) {
            requireView().findViewById<TextView>(R.id.nameLabel)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0)

        }

        // This is true for a missing businessInfo, a null qrCode or an empty string, and in each
        // case the invite row and its divider are hidden.
        if (user.businessInfo?.qrCode.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.inviteMerchantLine).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.inviteMerchantLabel).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.inviteMerchantLine).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.inviteMerchantLabel).visibility = View.VISIBLE
        }

        // This block is repeated below from User.self. The later block runs last, so its result is
        // what shows. Both callers pass User.self, so the two blocks agree.
        if (user.businessInfo != null && user.businessInfo?.auditStatus == 1) {
            requireView().findViewById<TextView>(R.id.merchantCertificationLabel).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.merchantCertificationLine).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.merchantCertificationLabel).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.merchantCertificationLine).visibility = View.GONE
        }

        // Any businessInfo, whatever its audit status, swaps the follow row for the activity row.
        // For example, a pending applicant with status 0 already sees the activity row.
        if (user.businessInfo != null) {
            requireView().findViewById<TextView>(R.id.mineActivityLabel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.myFollowLabel).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.mineActivityLabel).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.myFollowLabel).visibility = View.VISIBLE
        }

        // This reads the global User.self rather than the user parameter, and it overrides the
        // visibility set above.
        val auditStatus = User.self?.businessInfo?.auditStatus
        if (auditStatus != null && auditStatus == 1) {
            requireView().findViewById<View>(R.id.merchantCertificationLine).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.merchantCertificationLabel).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.merchantCertificationLine).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.merchantCertificationLabel).visibility =
                View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // When the user is not logged in, nothing is refreshed, and the view keeps whatever was
        // last painted.
        if (User.isLogin()) {
            User.refreshInfo {
                // Nothing is drawn if the view is gone or the user logged out meanwhile, since
                // refreshView needs both.
                User.self?.takeIf { view != null }?.let { refreshView(it) }
            }
        }
    }
}
