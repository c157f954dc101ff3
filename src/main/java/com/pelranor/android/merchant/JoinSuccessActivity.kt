/*
 * Shows the join-success screen with a back arrow in the toolbar and a link that opens
 * MerchantAuthenticateActivity. The certification prompt stays visible unless the signed-in user's
 * business certification has an audit status of 1, in which case its layout is hidden. If there is
 * no user, business info or certification, the prompt stays shown.
 */
package com.pelranor.android.merchant

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.authenticate.MerchantAuthenticateActivity
import com.pelranor.android.model.User
import kotlinx.android.synthetic.main.activity_join_success.*

class JoinSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_join_success)

        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        goCertificationLabel.setOnClickListener {
            startActivity(Intent(this@JoinSuccessActivity, MerchantAuthenticateActivity::class.java))
        }

        User.self?.businessInfo?.certification?.let { certification ->

            if (certification.auditStatus == 1) {

                goCertificationLayout.visibility = View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow is routed to onBackPressed, but super still receives the item and its
        // result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
