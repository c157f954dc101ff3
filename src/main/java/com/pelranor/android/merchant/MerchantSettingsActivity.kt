/*
 * Builds the merchant settings screen, which has a toolbar with a back arrow and two rows that
 * open EditMerchantInfoActivity and EditMerchantTagsActivity. Layout and drawable ids are taken
 * from the app's R class by their fully qualified name.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.pelranor.android.BaseActivity
import kotlinx.android.synthetic.main.activity_merchant_settings.*

class MerchantSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(com.pelranor.android.R.layout.activity_merchant_settings)

        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(com.pelranor.android.R.drawable.ic_arrow_back_black_24dp)
        }

        editInfoView.setOnClickListener {
            startActivity(Intent(this@MerchantSettingsActivity, EditMerchantInfoActivity::class.java))
        }

        tagsView.setOnClickListener {
            startActivity(Intent(this@MerchantSettingsActivity, EditMerchantTagsActivity::class.java))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handling home here does not consume the event, because super is still called and its
        // return value is passed back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
