/*
 * Serves as the launch screen. On the first run it records that the guide has been seen, then
 * shows a five-page image banner whose skip button opens MainActivity. On later runs it opens
 * MainActivity after one second. Both paths call finish, so pressing back from MainActivity does
 * not return here. The first-run choice comes from the "first_launch" boolean in default shared
 * preferences, which defaults to true.
 */
package com.pelranor.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.pelranor.android.dashboard.MainActivity
import com.zhouwei.mzbanner.MZBannerView
import com.zhouwei.mzbanner.holder.MZViewHolder

class StartActivity : BaseActivity() {

    /**
     * The banner calls createView before onBind, which sets the lateinit ImageView. Binding first
     * would throw.
     */
    inner class CustomMZViewHolder : MZViewHolder<Int> {
        private lateinit var view: ImageView

        override fun onBind(context: Context?, position: Int, resId: Int) {
            view.setImageResource(resId)
        }

        override fun createView(context: Context?): View {
            view = ImageView(context)
            return view
        }

    }

    /**
     * This is assigned only on the first-launch path and never touched on the other path.
     */
    private lateinit var mzBannerView: MZBannerView<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, so the content
        // can draw under the system bars.
        window?.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContentView(R.layout.activity_start)

        val isFirstLaunch = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean("first_launch", true)
        if (isFirstLaunch) {
            // The flag is written before the guide is shown, so an app killed mid-guide skips it
            // on the next launch.
            PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
                putBoolean("first_launch", false)
                apply()
            }

            mzBannerView = findViewById(R.id.bannerView)
            val guides = listOf(
                    R.drawable.guide_1,
                    R.drawable.guide_2,
                    R.drawable.guide_3,
                    R.drawable.guide_4,
                    R.drawable.guide_5
            )

            mzBannerView.setPages(guides) {
                return@setPages CustomMZViewHolder()
            }
            mzBannerView.addPageChangeLisnter(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // With five guides, the last index is 5 - 1 = 4. Only on that page does the
                    // button read knew_it, and swiping back restores action_skip.
                    if (position == guides.size - 1) {
                        findViewById<TextView>(R.id.skipButton).setText(R.string.knew_it)
                    } else {
                        findViewById<TextView>(R.id.skipButton).setText(R.string.action_skip)
                    }
                }
            })

            mzBannerView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.skipButton).apply {
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.skipButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(this@StartActivity, MainActivity::class.java))
                    finish()
                }
            })
        } else {
            // The delay is posted on the image view's handler and runs 1000 ms later.
            findViewById<ImageView>(R.id.imageView).postDelayed({
                startActivity(Intent(this@StartActivity, MainActivity::class.java))
                finish()
            }, 1000)
        }
    }
}
