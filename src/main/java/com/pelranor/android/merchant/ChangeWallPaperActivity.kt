/*
 * Shows the merchant's current store background and opens SetupWallPaperActivity from a button so
 * it can be changed. The image is loaded in onResume, so it is read again from User.self each time
 * the screen comes back to the front, including on return from that activity.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.model.User

/**
 * 更改商家店铺主页背景
 */
class ChangeWallPaperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_wall_paper)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        findViewById<Button>(R.id.changeWallpaperButton).setOnClickListener {
            startActivity(Intent(this, SetupWallPaperActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the bundled merchant_wallpaper_1 drawable when there is no user, no
        // business info or no background.
        Glide.with(findViewById<ImageView>(R.id.imageView))
            .load(User.self?.businessInfo?.background ?: R.drawable.merchant_wallpaper_1)
            .into(findViewById<ImageView>(R.id.imageView))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
