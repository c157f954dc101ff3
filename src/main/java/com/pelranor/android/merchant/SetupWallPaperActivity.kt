/*
 * Shows the recommended wallpapers in a two-column grid and saves a tapped one as the shop's
 * background. onCreate requests the first page into wallpapers, which the adapter reads by
 * position. A tap in a ViewHolder calls setWallPaper, which updates the merchant info and then
 * refreshes the cached user before the screen closes. Each request overwrites call, so onDestroy
 * cancels only the most recent one.
 */
package com.pelranor.android.merchant

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.OssResource
import com.pelranor.android.model.User
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_setup_wall_paper.*
import kotlinx.android.synthetic.main.item_wall_paper.*
import retrofit2.Call

/**
 * The recommended wallpapers in two columns. Tapping one makes it the shop's background.
 */
class SetupWallPaperActivity : BaseActivity() {

    private val wallpapers = mutableListOf<OssResource>()
    /**
     * Holds only the latest request; setWallPaper replaces it twice, first with the update and
     * then with the user refresh.
     */
    private var call: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_wall_paper)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // Both spacings are passed in pixels, converted from 8 dp and 4 dp.
        recyclerView.addItemDecoration(WallPaperItemDecoration(ConvertUtils.dp2px(8f), ConvertUtils.dp2px(4f)))
        recyclerView.adapter = WallPaperAdapter()

        val hud = showSpinIndicator()
        // Only page 1 with 20 items is requested and no more pages are loaded, so the grid shows
        // just this one response.
        call = Merchant.recommendedWallpaper(1, 20) { success, wrapper, msg ->
            hud.dismiss()
            if (success) {
                wallpapers.addAll(wrapper!!.data)
                // The list starts empty, so a full refresh is enough here.
                recyclerView.adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setWallPaper(wallpaper: OssResource) {
        val hud = showSpinIndicator()
        // Only the background key is sent, set to the tapped wallpaper's url.
        call = Merchant.updateBasicInfo(JsonObject().apply { addProperty("background", wallpaper.url) }) { success, _, msg ->
            if (success) {
                // The wallpaper screens read the cached user, so it is refreshed before closing.
                call = User.refreshInfo {
                    hud.dismiss()
                    finish()
                }
            } else {
                // On failure no refresh follows, so the hud is dismissed here instead of in the
                // refresh callback.
                hud.dismiss()
            }
            // The message is shown as soon as the update answers, before the user refresh finishes
            // on success.
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The back press is handled, and the result of the superclass call is still returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    inner class WallPaperAdapter : RecyclerView.Adapter<WallPaperAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_wall_paper, parent, false))
        }

        override fun getItemCount() = wallpapers.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(wallpapers[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {
            /**
             * Set by bindData before the row is shown, so a click always finds it initialized.
             */
            lateinit var wallpaper: OssResource

            init {
                // The listener is set once per holder and reads the wallpaper field at click time,
                // so a recycled holder sends whatever was bound last.
                wallPaperView.setOnClickListener { setWallPaper(wallpaper) }
            }

            fun bindData(wallpaper: OssResource) {
                this.wallpaper = wallpaper
                Glide.with(wallPaperView).load(wallpaper.url).centerCrop().into(wallPaperView)
            }
        }
    }
}
