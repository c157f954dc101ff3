/*
 * Lets a merchant edit up to six service tags, each shown as a ServiceTagView in a FlexboxLayout
 * and seeded from the current user's business info. Saving collects the non-empty tag texts into a
 * JSON array and sends it through updateTags. Leaving compares the screen with the stored tags and
 * asks before discarding changes. The saved flag links the save callback to back handling, and
 * requests are kept in calls so they are cancelled on destroy.
 */
package com.pelranor.android.merchant

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.core.view.children
import androidx.core.view.get
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User
import com.pelranor.android.view.ServiceTagView

class EditMerchantTagsActivity : BaseActivity() {
    /**
     * Set only after a successful update, so a later back press leaves without checking for
     * changes.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_merchant_tags)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        User.self?.businessInfo?.serviceTags?.forEach {
            findViewById<FlexboxLayout>(R.id.container).addView(ServiceTagView(this).apply {
                text = it.name
            })
        }
        // Adds a blank slot only below the six-tag limit; with six stored tags none is added.
        if (findViewById<FlexboxLayout>(R.id.container).childCount < 6) {
            findViewById<FlexboxLayout>(R.id.container).addView(ServiceTagView(this))
        }
        // Offer a new empty tag slot once the last one is filled, up to six tags
        findViewById<FlexboxLayout>(R.id.container).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN
                    && findViewById<FlexboxLayout>(R.id.container).childCount < 6
                    && (findViewById<FlexboxLayout>(R.id.container)[
                    findViewById<FlexboxLayout>(R.id.container).childCount - 1]
                            as ServiceTagView).getText().isNotEmpty()) {
                findViewById<FlexboxLayout>(R.id.container).addView(ServiceTagView(this))
            }
            // Returning false leaves the touch unconsumed.
            return@setOnTouchListener false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)
        // Save is wired to the first menu item's action view, not through onOptionsItemSelected.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickSave()
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        } else if (hasDiff()) {
            ConfirmDialog(this) {
                if (it) {
                    this.onClickSave()
                } else {
                    finish()
                }
            }.show()
        } else {
            finish()
        }
    }

    private fun hasDiff(): Boolean {
        val newTags = ArrayList<String>()
        findViewById<FlexboxLayout>(R.id.container).children.forEach {
            val text = (it as ServiceTagView).getText()
            if (text.isNotEmpty()) {
                newTags.add(text)
            }
        }
        // Empty slots are skipped and both sides use the default ", " separator, so a reordering
        // such as "a, b" against "b, a" counts as a change.
        val newTagStr = newTags.joinToString()

        // With no stored tags the old string is "", so a screen of only empty slots shows no
        // change.
        val oldTagStr = User.self!!.businessInfo!!.serviceTags?.joinToString { it.name } ?: ""

        return newTagStr != oldTagStr
    }

    private fun onClickSave() {
        val tags = JsonArray()
        findViewById<FlexboxLayout>(R.id.container).children.forEach {
            val text = (it as ServiceTagView).getText()
            if (text.isNotEmpty()) {
                tags.add(JsonObject().apply {
                    addProperty("name", text)
                })
            }
        }
        // When every slot is empty no request is sent and no toast appears.
        if (tags.size() > 0) {
            val params = JsonObject().apply {
                add("service_tags", tags)
            }
            val hud = showSpinIndicator(this)
            // The toast shows the returned message whether or not the update succeeded.
            User.self!!.businessInfo!!.updateTags(params) { success, _, msg ->
                hud.dismiss()
                if (success) {
                    saved = true
                    User.refreshInfo()
                    finish()
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }.apply {
                // Kept in calls so onDestroy can cancel it if the screen closes first.
                calls.add(this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The toolbar arrow takes the same confirm-before-leaving path as the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        calls.forEach {
            it.cancel()
        }
    }
}
