/*
 * Shows a merchant's profile page. onCreate sets up a transparent status bar and the collapsing
 * app bar behaviour, then reads the merchant id from the intent. Every onResume reloads the
 * merchant through loadInfo. On success, setupView fills the header, contact, navigation, follow,
 * tag and background views and creates the two-tab pager once. The merchant property stays
 * uninitialised until the first load succeeds, so the app bar listener and the options menu check
 * it before use. When the signed-in user's business id matches the merchant's, the page shows the
 * publish button and the first menu item; otherwise it shows chat and follow controls.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.IntentUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.AppBarLayout
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.conversation.ChatActivity
import com.pelranor.android.dialog.PublishDialog
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.login.LoginActivity
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_merchant.*
import retrofit2.Call
import kotlin.math.abs

class MerchantActivity : BaseActivity() {

    /**
     * Assigned only in loadInfo's success callback, so readers must check
     * ::merchant.isInitialized, because the app bar listener and the menu can run before the first
     * load finishes.
     */
    lateinit var merchant: Merchant
    /**
     * Request started by loadInfo, set back to null when its callback runs, and cancelled in
     * onDestroy.
     */
    private var call: Call<*>? = null
    lateinit var merchantId: String
    lateinit var userId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
        }

        // Clears translucency, lays content out under the status bar and makes the bar
        // transparent, so the app bar background shows behind it.
        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            statusBarColor = Color.TRANSPARENT
        }

        // Show the merchant name and dark status bar icons once the app bar is fully collapsed
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (::merchant.isInitialized) {
                // Fully collapsed only when the offset's magnitude equals the total scroll range,
                // e.g. a range of 400 and an offset of -400; an offset of -399 takes the expanded
                // branch below.
                if (appBarLayout.totalScrollRange == abs(verticalOffset)) {
                    // Applied once, when the bar becomes collapsed
                    if (title != null) return@OnOffsetChangedListener
                    // The title doubles as the state flag: a non-null title means the collapsed
                    // styling is already applied, which is why repeated offset callbacks return
                    // early above.
                    title = merchant.name
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.decorView.apply {
                            // Adds the light-status-bar bit, which turns the status bar icons
                            // dark; the flag exists only from API 23, hence the version check.
                            systemUiVisibility = systemUiVisibility or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        }
                    }
                    return@OnOffsetChangedListener
                }
            }

            // Not fully collapsed, including before the merchant has loaded: no title, white back
            // arrow and light status bar icons, applied once, when the title is still set.
            if (title == null) return@OnOffsetChangedListener
            // Resetting the title to null lets the next full collapse apply the collapsed styling
            // again.
            title = null
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.apply {
                    // Removes only the light-status-bar bit with and/inv, keeping the layout flags
                    // set earlier in onCreate.
                    systemUiVisibility =
                        systemUiVisibility and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        })

        // Only the merchant's owner opens the wallpaper screen; for anyone else the click does
        // nothing. merchantId is assigned further down, which works because clicks can only arrive
        // after onCreate returns.
        merchantBackgroundView.setOnClickListener {
            if (merchantId == User.self?.businessInfo?.businessId) {
                startActivity(Intent(this, ChangeWallPaperActivity::class.java))
            }
        }

        // The cast throws when the extra is missing, so the activity must be started with a
        // merchantId; onResume passes it to loadInfo.
        merchantId = intent.getStringExtra("merchantId") as String

        userId = intent.getStringExtra("userId") as String
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_merchant, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The first menu item is shown only once the merchant has loaded and belongs to the
        // signed-in user's business; setupView calls invalidateOptionsMenu so this check runs
        // again after each load.
        menu?.getItem(0)?.isVisible =
            ::merchant.isInitialized
            && merchant.businessId == User.self?.businessInfo?.businessId

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both branches still fall through to super, and the returned value comes from there.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            R.id.action_settings -> {
                startActivity(Intent(this, MerchantSettingsActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Starts a new load on every resume, so the page is rebuilt each time the user comes back
        // to it.
        loadInfo(merchantId)
        // Shows the signed-in user's own business wallpaper right away; once the load succeeds,
        // setupView replaces it with the viewed merchant's background.
        User.self?.businessInfo?.apply {
            if (background.isNullOrEmpty()) {
                merchantBackgroundView.scaleType = ImageView.ScaleType.CENTER_CROP
                merchantBackgroundView.setBackgroundResource(R.drawable.merchant_wallpaper_1)
            } else {
                Glide.with(merchantBackgroundView).load(background).centerCrop()
                    .into(merchantBackgroundView)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        call?.cancel()
        call = null
    }

    private fun loadInfo(merchantId: String) {
        val hud = showSpinIndicator(this).setGraceTime(200).show()
        // The callback dismisses the spinner in both outcomes. On success it stores the merchant,
        // relying on a non-null merchant whenever isOk is true, and rebuilds the views; otherwise
        // it shows the message. Setting call to null marks that no request is in flight.
        call = Merchant.getInfo(merchantId) { isOk, merchant, msg ->
            hud.dismiss()
            if (isOk) {
                this@MerchantActivity.merchant = merchant!!
                setupView()
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
            call = null
        }
    }

    private fun setupView() {

        // Ownership compares the signed-in user's business id with the merchant's; it decides
        // between the publish button and the chat and follow controls.
        if (User.self?.businessInfo?.businessId == merchant.businessId) {
            fab.show()
            fab.setOnClickListener {
                PublishDialog().show(supportFragmentManager, "")
            }

            startTalkLabel.visibility = View.GONE
            followStateView.visibility = View.GONE
            checkView.visibility = View.GONE
            tipForCheckView.visibility = View.GONE
        } else {
            fab.hide()

            startTalkLabel.visibility = View.VISIBLE
            // Listeners are set again on every setupView run, replacing the previous ones.
            startTalkLabel.setOnClickListener {
                // Signed-out users are sent to the login screen instead of the chat.
                if (!User.isLogin()) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    return@setOnClickListener
                }

                val intent = Intent(this, ChatActivity::class.java)
                val info = ChatInfo()
                info.chatName = merchant.name
                // The chat targets the merchant's user id, not its business id.
                info.id = merchant.userInfo.userId
                info.isTopChat = false
                intent.putExtra("chatInfo", info)
                startActivity(intent)
            }

            followStateView.setOnClickListener {
                // merchant.isFocus is read at click time, so each successful call flips the action
                // taken by the next click. On failure the view keeps its state and only the
                // message is shown.
                if (merchant.isFocus) {
                    val hud = showSpinIndicator(this).setGraceTime(200).show()
                    merchant.unFollow { isOk, _, msg ->
                        hud.dismiss()
                        if (isOk) {
                            merchant.isFocus = false
                            followStateView.text = getString(R.string.follow_merchant)
                            followStateView.isChecked = false
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val hud = showSpinIndicator(this).setGraceTime(200).show()
                    merchant.follow { isOk, _, msg ->
                        hud.dismiss()
                        if (isOk) {
                            merchant.isFocus = true
                            followStateView.text = getString(R.string.followed)
                            followStateView.isChecked = true
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Runs onPrepareOptionsMenu again now that merchant is set.
        invalidateOptionsMenu()

        if (merchant.userInfo.headImage != null) {
            avatarView.clipToOutline = true
            Glide.with(this)
                .load(merchant.userInfo.headImage)
                .centerCrop()
                .into(avatarView)
        }

        nameLabel.text = merchant.name

        // The two parts are joined with no separator between them.
        locationLabel.text = merchant.address + merchant.detailedAddress

        dialIcon.setOnClickListener {
            startActivity(IntentUtils.getDialIntent(merchant.mobile))
        }

        // Opens the AMap route page in driving mode, with a destination point built from the
        // merchant's address, latitude and longitude.
        locationLabel.setOnClickListener {
            AmapNaviPage.getInstance().showRouteActivity(
                this,
                AmapNaviParams(
                    null,
                    null,
                    Poi(
                        merchant.address,
                        LatLng(merchant.latitude, merchant.longitude),
                        ""
                    ),
                    AmapNaviType.DRIVER
                ),
                null
            )
        }

        lightAmountLabel.text = getString(R.string.check_amount, merchant.light)

        // A null fan count is shown as 0.
        val fansCount = merchant.fansCount ?: 0
        fansAmountLabel.text = getString(R.string.fans_amount, fansCount)

        followStateView.isChecked = merchant.isFocus
        followStateView.text = getString(if (merchant.isFocus) R.string.cancel_follow else R.string.follow)

        checkView.text = getString(R.string.check_action)

        // Only startTime decides visibility; endTime is formatted as it is, even if it is null.
        if (merchant.startTime.isNullOrEmpty()) {
            serviceTimeGroup.visibility = View.GONE
        } else {
            serviceTimeGroup.visibility = View.VISIBLE
            serviceTimeLabel.text =
                getString(R.string.service_time_format, merchant.startTime, merchant.endTime)
        }

        val tags = merchant.serviceTags
        if (tags.isNullOrEmpty()) {
            serviceTagGroup.visibility = View.GONE
        } else {
            serviceTagGroup.visibility = View.VISIBLE
            // Removes the chips from the previous load, since setupView runs after every resume
            // and would otherwise add duplicates.
            tagsView.removeAllViews()
            tags.forEach {
                val tv = TextView(this)
                val lp = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
                )

                // For example, 6 dp is 18 px at density 3, which gives 9 px of vertical padding.
                val padding = ConvertUtils.dp2px(6f)
                val paddingVertical = padding / 2
                tv.setPadding(padding, paddingVertical, padding, paddingVertical)
                tv.layoutParams = lp
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                tv.setBackgroundResource(R.drawable.service_tag_border)
                tv.setTextColor(ResourcesCompat.getColor(tv.resources, R.color.newMainColor, null))
                tv.text = it.name
                tagsView.addView(tv)
            }
        }

        val background = merchant.background
        if (background.isNullOrEmpty()) {
            // Clears the signed-in user's own wallpaper that onResume may have put over it
            Glide.with(merchantBackgroundView).clear(merchantBackgroundView)
            merchantBackgroundView.scaleType = ImageView.ScaleType.CENTER_CROP
            merchantBackgroundView.setBackgroundResource(R.drawable.merchant_wallpaper_1)
        } else {
            // Replaces whatever onResume put into the same view.
            Glide.with(merchantBackgroundView).load(merchant.background).centerCrop()
                .into(merchantBackgroundView)
        }

        // The adapter is created only on the first successful load; later loads keep the existing
        // pages. The tab titles start at zero until updateMomentTabTitle or updateEventTabTitle is
        // called with a count.
        if (viewPager.adapter == null) {
            viewPager.adapter = MomentAndEventAdapter(supportFragmentManager)
            tabLayout.setupWithViewPager(viewPager)
            updateMomentTabTitle(0)
            updateEventTabTitle(0)
        }

        // The verified badge is drawn at the end of the name only when auditStatus is 1; otherwise
        // all compound drawables are cleared, so a badge from an earlier load does not remain.
        if (merchant.certification != null && merchant.certification?.auditStatus == 1) {
            nameLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.icon_merchant_verified,
                0
            )
        } else {
            nameLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }

    }

    /**
     * getTabAt returns null before the pager is attached, so the call then changes nothing; tab 0
     * holds moments and tab 1 holds events.
     */
    fun updateMomentTabTitle(amount: Int) {
        tabLayout.getTabAt(0)?.text = getString(R.string.moment_amount, amount)
    }

    fun updateEventTabTitle(amount: Int) {
        tabLayout.getTabAt(1)?.text = getString(R.string.event_amount, amount)
    }

    /**
     * Two fixed pages; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches
     * the resumed state. Any position other than 0 or 1 throws.
     */
    inner class MomentAndEventAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MomentFragment()
                1 -> EventListFragment()
                else -> throw  IllegalArgumentException()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.moment_amount, 0)
                1 -> getString(R.string.event_amount, 0)
                else -> throw  IllegalArgumentException()
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
