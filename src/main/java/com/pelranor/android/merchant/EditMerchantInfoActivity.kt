/*
 * Lets a merchant edit the business mobile number, address, detailed address and opening and
 * closing times. onCreate fills the fields from User.self's business info, attaches watchers, and
 * then asks the server for pending info; if a pending request comes back, the fields are locked
 * and the save item is hidden. On save, validForm runs first. If the mobile number changed, the
 * SMS code is validated through CommonApi before SaveFormAction is invoked with the progress
 * indicator. The back button and the toolbar up arrow both compare the fields with the stored info
 * through hasDiff, and the user must confirm before unsaved edits are dropped.
 */
package com.pelranor.android.merchant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.amap.api.services.core.PoiItem
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi

import retrofit2.Call

class EditMerchantInfoActivity : BaseActivity() {
    /**
     * Holds the pending-info request; it stays null when there is no user or business info, and
     * queryPendingInfo relies on that.
     */
    private var call: Call<*>? = null

    /**
     * Set from the map picker's result and stays null until a pick returns RESULT_OK.
     */
    var poiItem: PoiItem? = null
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_merchant_info)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)

        // The listener returns true for every event, so the field never handles touches itself.
        // Only ACTION_UP launches the picker, so one tap opens it once.
        findViewById<EditText>(R.id.addressField).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                startActivityForResult(Intent(this, PickOnMapActivity::class.java), ADDRESS_CHANGE_REQUEST_CODE)
            }
            true
        }

        val user = User.self
        // This prefill runs before the watchers below are attached, so it neither clears saved nor
        // shows the code row.
        user?.businessInfo?.let {
            findViewById<EditText>(R.id.mobileField).setText(it.mobile)
            findViewById<EditText>(R.id.addressField).setText(it.address)
            findViewById<EditText>(R.id.detailsAddressField).setText(it.detailedAddress)
            findViewById<EditText>(R.id.openTimeField).setText(it.startTime)
            findViewById<EditText>(R.id.closeTimeField).setText(it.endTime)
        }

        findViewById<EditText>(R.id.mobileField).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                saved = false

                val mobile = findViewById<EditText>(R.id.mobileField).text.toString()

                val user = User.self
                // The code row shows whenever the typed number differs from the stored one. Typing
                // the original number back hides it again, and with no stored number any text,
                // even empty, shows it.
                if (mobile != user?.businessInfo?.mobile) {
                    findViewById<LinearLayout>(R.id.validationCodeLayout).visibility = View.VISIBLE
                }
                else {
                    findViewById<LinearLayout>(R.id.validationCodeLayout).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditText>(R.id.addressField).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                saved = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditText>(R.id.detailsAddressField).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                saved = false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditText>(R.id.openTimeField).setOnTouchListener(OpenTimeTouchListener(this))

        findViewById<EditText>(R.id.closeTimeField).setOnTouchListener(CloseTimeTouchListener(this))

        findViewById<Button>(R.id.getSmsCodeButton).setOnClickListener(GetSmsCodeClickListener(this))

        // This call comes last because, when a request is pending, it replaces the address and
        // time touch listeners set above; set earlier, its listeners would be overwritten.
        queryPendingInfo()
    }

    fun startCountDownTimer() {
        // The countdown runs 6000 ms and ticks every 1000 ms. The integer division truncates, so
        // 5999 ms remaining shows as 5.
        val timer = object : CountDownTimer(6000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secs = millisUntilFinished / 1000
                findViewById<Button>(R.id.getSmsCodeButton).text = getString(R.string.request_code_count_down, secs)
            }

            // Re-enables the button and swaps the countdown label for the re-request text.
            override fun onFinish() {
                findViewById<Button>(R.id.getSmsCodeButton).isEnabled = true
                findViewById<Button>(R.id.getSmsCodeButton).setText(R.string.re_get_sms_code)
            }
        }
        timer.start()

        countDownTimer = timer
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks leave the address and poiItem unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            ADDRESS_CHANGE_REQUEST_CODE -> {
                poiItem = data?.getParcelableExtra<PoiItem>("latlng")
                // Setting the text fires the address watcher, which marks the form unsaved.
                findViewById<EditText>(R.id.addressField).setText(data?.getStringExtra("address"))
            }

            else -> Unit
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Assumes item 0 is the save action. It is visible only while the mobile field is
        // focusable, so the lock in queryPendingInfo plus invalidateOptionsMenu hides it.
        menu?.getItem(0)?.isVisible = findViewById<EditText>(R.id.mobileField).isFocusable

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_merchant_info, menu)

        // Clicks on the action view go straight to onClickSave, not through onOptionsItemSelected;
        // if the item has no action view, no listener is attached.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickSave()
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Set only after a successful SMS validation, from the response's mobileCheckCode field,
     * before the save runs.
     */
    var mobileCheckCode: String? = null

    private fun onClickSave() {
        val saveForm = SaveFormAction(this)

        if (validForm()) {
            // The indicator is handed to saveForm on both paths; only a failed validation
            // dismisses it here.
            val hud = showSpinIndicator()

            // Uses the same rule as the mobile watcher: a hidden code row means the number is
            // unchanged and needs no SMS check.
            if (findViewById<LinearLayout>(R.id.validationCodeLayout).visibility == View.GONE) {
                saveForm(hud)
            }
            else {
                val mobile = findViewById<EditText>(R.id.mobileField).text.toString()
                val code = findViewById<EditText>(R.id.validationCodeField).text.toString()
                CommonApi.validateSMSCode(mobile, code) { success, data, msg ->
                    if (success) {
                        mobileCheckCode = data?.get("mobileCheckCode")?.asString
                        saveForm(hud)
                    }
                    else {
                        hud.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Cleared by any edit to the mobile or address fields; when true, back skips the comparison
     * and calls super directly.
     */
    var saved: Boolean = false

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
        }
        else if (hasDiff()) {
            // Confirming runs onClickSave, which keeps the screen open if validation fails;
            // declining finishes and discards the edits.
            ConfirmDialog(this) { confirmed ->
                if (confirmed) {
                    onClickSave()
                }
                else {
                    finish()
                }
            }.show()
        }
        else {
            finish()
        }
    }

    private fun hasDiff(): Boolean {
        // With no user or business info the form starts empty and nothing can be saved, so back
        // just closes.
        val businessInfo = User.self?.businessInfo ?: return false
        // Fields are trimmed before comparing, so a stored "A" and a typed "A " count as equal.
        if (businessInfo.address != findViewById<EditText>(R.id.addressField).text.toString().trim()) {
            return true
        }

        if (businessInfo.detailedAddress != findViewById<EditText>(R.id.detailsAddressField).text.toString().trim()) {
            return true
        }

        if (businessInfo.mobile != findViewById<EditText>(R.id.mobileField).text.toString().trim()) {
            return true
        }

        // A null or empty stored time matches an empty field. Without this branch, a stored null
        // would differ from "" and report a change that was never made.
        if (!businessInfo.startTime.isNullOrEmpty()) {
            if (businessInfo.startTime != findViewById<EditText>(R.id.openTimeField).text.toString().trim()) {
                return true
            }
        }
        else if (findViewById<EditText>(R.id.openTimeField).text.isNotEmpty()) {
            return true
        }

        if (!businessInfo.endTime.isNullOrEmpty()) {
            if (businessInfo.endTime != findViewById<EditText>(R.id.closeTimeField).text.toString().trim()) {
                return true
            }
        }
        else if (findViewById<EditText>(R.id.closeTimeField).text.isNotEmpty()) {
            return true
        }

        return false
    }

    private fun queryPendingInfo() {
        // Created hidden so the grace time applies before it appears
        val hud = showSpinIndicator(null, false).setGraceTime(300).show()

        // A JSON object in the response means a request is pending. Only mobile, address and
        // detailed address are refilled from data.newBusinessInfo; the times keep their stored
        // values.
        call = User.self?.businessInfo?.queryPendingInfo { success, data, msg ->
            hud.dismiss()

            if (success) {
                if (data != null && data.isJsonObject) {
                    data.asJsonObject?.let {
                        setTitle(getString(R.string.title_activity_edit_merchant_info_pending))

                        it.get("data")?.asJsonObject?.let {
                            it.get("newBusinessInfo")?.asJsonObject?.let {
                                findViewById<EditText>(R.id.mobileField).setText(it.get("mobile").asString)
                                findViewById<EditText>(R.id.addressField).setText(it.get("address").asString)
                                findViewById<EditText>(R.id.detailsAddressField).setText(it.get("detailedAddress").asString)
                            }
                        }

                        // Making the fields non-focusable blocks typing, and the lock listeners
                        // replace the picker and time listeners.
                        findViewById<EditText>(R.id.mobileField).isFocusable = false
                        findViewById<EditText>(R.id.addressField).isFocusable = false
                        findViewById<EditText>(R.id.addressField).setOnTouchListener(AddressLockTouchListener)
                        findViewById<EditText>(R.id.openTimeField).setOnTouchListener(OpenTimeLockTouchListener)
                        findViewById<EditText>(R.id.closeTimeField).setOnTouchListener(CloseTimeLockTouchListener)
                        findViewById<EditText>(R.id.detailsAddressField).isFocusable = false
                        findViewById<EditText>(R.id.openTimeField).isFocusable = false
                        findViewById<EditText>(R.id.closeTimeField).isFocusable = false
                        // Must follow the setText calls above, because their watchers set saved to
                        // false; this lets back leave the locked screen at once.
                        saved = true
                        invalidateOptionsMenu()
                    }
                }
            }
            else {
                // Shows the server's message when the query fails.
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
        // With no user or business info nothing is asked, so no callback dismisses the indicator
        if (call == null) hud.dismiss()
    }

    /**
     * Checks run in order, and the first empty field shows its hint and stops the rest. The times
     * are optional, and spaces-only text passes because nothing is trimmed.
     */
    private fun validForm(): Boolean {
        if (findViewById<EditText>(R.id.mobileField).text.isEmpty()) {
            Toast.makeText(this, R.string.mobile_hint, Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.addressField).text.isEmpty()) {
            Toast.makeText(this, R.string.address_hint, Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<EditText>(R.id.detailsAddressField).text.isEmpty()) {
            Toast.makeText(this, R.string.store_detail_address_hint, Toast.LENGTH_SHORT).show()
            return false
        }

        if (findViewById<LinearLayout>(R.id.validationCodeLayout).visibility == View.VISIBLE) {
            if (findViewById<EditText>(R.id.validationCodeField).text.isEmpty()) {
                Toast.makeText(this, R.string.validation_code_required, Toast.LENGTH_SHORT).show()
                return false
            }
        }

        return true
    }

    /**
     * Routing the up arrow through onBackPressed gives it the same unsaved-changes check as the
     * back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        countDownTimer?.cancel()
        countDownTimer = null

        // Cancels every request recorded in calls, so no callback touches views after the activity
        // is destroyed.
        calls.forEach {
            it.cancel()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the map picker's result.
         */
        private const val ADDRESS_CHANGE_REQUEST_CODE = 16
    }

    /**
     * Reading this before anything assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var serviceStartTime: String

    /**
     * Same lateinit rule as serviceStartTime: reading it before an assignment throws.
     */
    lateinit var serviceStopTime: String
}
