/*
 * Gives every activity a font-scale cap: any system scale above 1.1 is reset to 1.0 before the
 * base context is attached (1.05 is kept, 1.2 becomes 1.0).
 */
package com.pelranor.android

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

/**
 * 请使用BaseActivity，所有Activity都继承自此
 */
abstract class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        val config = Configuration(newBase?.resources?.configuration)
        if (config.fontScale > 1.1) {
            config.fontScale = 1.0f
            applyOverrideConfiguration(config)
        }
        super.attachBaseContext(newBase)
    }
}
