package com.pelranor.android.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User
import com.pelranor.android.user.EditUserInfoActivity
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Settings from the Mine tab: edit the profile, and log out. After a logout the screen closes and
 * the main screen, no longer logged in, returns to its home tab.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        editProfileLabel.setOnClickListener {
            startActivity(Intent(this, EditUserInfoActivity::class.java))
        }
        logoutLabel.setOnClickListener {
            val hud = showSpinIndicator(cancellable = false).setGraceTime(300).show()
            User.self?.logout { success, msg ->
                hud.dismiss()
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                if (success) finish()
            }
        }
    }
}
