/*
 * Runs a two-step merchant certification form and submits it to the server. The activity chooses a
 * screen from the current user's audit status: 0 shows the second step read-only with the stored
 * data, 1 shows a pass screen, and any other value (or no certification) shows both form steps.
 * The first step checks its fields, picks two images and requests an SMS code, then writes
 * everything into the activity's shared certificateObject and asks the activity to reveal the
 * second step. The second step reads that object for its review labels. On submit it uploads any
 * local images, swaps their paths for URLs and posts the certification, finishing the activity on
 * success.
 */
package com.pelranor.android.authenticate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.blankj.utilcode.util.KeyboardUtils
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import kotlinx.android.synthetic.main.activity_merchant_authenticate.*
import kotlinx.android.synthetic.main.fragment_merchant_authenticate_first_step.*
import kotlinx.android.synthetic.main.fragment_merchant_authenticate_second_step.*
// Both step layouts share these ids; the explicit imports settle which accessor is picked.
import kotlinx.android.synthetic.main.fragment_merchant_authenticate_first_step.businessCardView
import kotlinx.android.synthetic.main.fragment_merchant_authenticate_first_step.idCardView
import retrofit2.Call

class MerchantAuthenticateActivity : BaseActivity() {

    /**
     * Shared form data, written by FirstStepFragment just before showNextView and read by
     * SecondFragment's refreshView and submit handler. Both sides must use the same keys. It stays
     * empty until the first step passes all its checks.
     */
    val certificateObject = JsonObject()

    /**
     * Lazy single instances, so that showNextView and showPreviousView hide and show the very
     * fragments added in the else branch of onCreate.
     */
    private val firstStepFragment: FirstStepFragment by lazy { FirstStepFragment() }
    private val secondFragment: SecondFragment by lazy { SecondFragment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_authenticate)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // A null anywhere in the chain (no user, no business info or no certification) falls to
        // the else branch, as does status 2, which FirstStepFragment prefills from the stored
        // certification.
        when (User.self?.businessInfo?.certification?.auditStatus) {
            // Status 0 uses a new SecondFragment instance rather than secondFragment; that
            // fragment sees status 0 in onViewCreated and fills itself from the stored
            // certification.
            0 -> {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, SecondFragment())
                        .commit()
            }

            1 -> {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, CertificationPassFragment())
                        .commit()
            }

            else -> {
                // Both steps are added once and then toggled with hide and show, so each keeps its
                // views and field contents when the user moves between them. Replace drops the
                // steps restored after a recreation, so the form starts afresh.
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, firstStepFragment)
                        .add(R.id.container, secondFragment)
                        .hide(secondFragment)
                        .show(firstStepFragment)
                        .commit()
            }
        }

    }

    /**
     * The toolbar's up arrow acts like the back button; the handler still returns whatever the
     * superclass returns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { onBackPressed() }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by FirstStepFragment once certificateObject is filled. refreshView writes straight
     * into secondFragment's views, which exist because the fragment was added (hidden) in
     * onCreate.
     */
    fun showNextView() {
        supportFragmentManager
                .beginTransaction()
                .hide(firstStepFragment)
                .show(secondFragment)
                .commit()

        secondFragment.refreshView()
    }

    /**
     * Because the first step was hidden rather than removed, it comes back with its field contents
     * and picked images intact.
     */
    fun showPreviousView() {
        supportFragmentManager.beginTransaction()
                .hide(secondFragment)
                .show(firstStepFragment)
                .commit()
    }

    class FirstStepFragment : Fragment() {

        /**
         * Throws ClassCastException if this fragment is hosted by any other activity.
         */
        private val owner by lazy { requireActivity() as MerchantAuthenticateActivity }

        /**
         * Non-null while the 60-second resend countdown runs; the SMS button uses it as a guard
         * against repeat sends.
         */
        private var countDownTimer: CountDownTimer? = null

        /**
         * Set either by fillField from the stored certification or by onActivityResult from the
         * picker. The next-step handler uses isInitialized to tell whether an image has been
         * chosen.
         */
        lateinit var businessCardImagePath: String
        lateinit var idCardImagePath: String

        /**
         * Prefills only when the audit status is 2. The image paths it sets are server URLs, so
         * SecondFragment's "http" check sends them on without uploading them again.
         */
        private fun fillField() {
            User.self?.businessInfo?.certification?.apply {
                if (this.auditStatus == 2) {

                    businessCardImagePath = this.businessLicense
                    idCardImagePath = this.legalPerson

                    businessCardView.also {
                        Glide.with(it)
                                .load(businessCardImagePath)
                                .into(it)
                    }

                    idCardView.also {
                        Glide.with(it)
                                .load(idCardImagePath)
                                .into(it)
                    }

                    businessNameField.setText(this.name)
                    legalNameField.setText(this.legalPersonName)
                    legalMobileField.setText(this.legalPersonMobile)
                    businessAddressField.setText(this.businessLicenseAddress)
                    businessNumberField.setText(this.businessLicenseNo)
                    // Splits on the same separator that the next-step handler uses to build
                    // business_license_time, so "A — B" gives A and B. A value without the
                    // separator puts the whole string in both date fields.
                    val times = this.businessLicenseTime.split(" — ")
                    businessStartDateField.setText(times.first())
                    businessEndDateField.setText(times.last())
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_merchant_authenticate_first_step, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The picker is created from the fragment, so its result comes back to this fragment's
            // onActivityResult with the matching request code (17 here, 18 for the ID card).
            businessCardView.setOnClickListener {
                PictureSelector.create(this)
                        .themeStyle(R.style.picture_default_style)
                        .maxSelectNum(1)
                        .forResult(businessCardRequestCode)
            }
            idCardView.setOnClickListener {
                PictureSelector.create(this)
                        .themeStyle(R.style.picture_default_style)
                        .maxSelectNum(1)
                        .forResult(idCardRequestCode)
            }

            // Opens the date picker only on ACTION_UP. Returning false lets the field handle the
            // touch as usual.
            businessStartDateField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    KeyboardUtils.hideSoftInput(businessStartDateField)
                    TimePickerBuilder(context) { date, _ ->
                        businessStartDateField.setText(DateFormat.format("yyyy-MM-dd", date))
                    }.build()
                            .show()
                }
                false
            }

            // Unlike the start field, this one hides the keyboard on every touch event, not only
            // on ACTION_UP.
            businessEndDateField.setOnTouchListener { _, event ->
                KeyboardUtils.hideSoftInput(businessEndDateField)
                if (event.action == MotionEvent.ACTION_UP) {
                    TimePickerBuilder(context) { date, _ ->
                        businessEndDateField.setText(DateFormat.format("yyyy-MM-dd", date))
                    }.build()
                            .show()
                }
                false
            }

            // The checks run in order, and the first failure shows its toast and stops. The end
            // date is not required, because the hint is used when it is empty.
            nextStepButton.setOnClickListener {

                if (!this::businessCardImagePath.isInitialized) {
                    Toast.makeText(context, R.string.business_licence_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (!this::idCardImagePath.isInitialized) {
                    Toast.makeText(context, R.string.id_card_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (businessNameField.text.isEmpty()) {
                    Toast.makeText(context, R.string.business_name_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (legalNameField.text.isEmpty()) {
                    Toast.makeText(context, R.string.legal_name_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (legalMobileField.text.isEmpty()) {
                    Toast.makeText(context, R.string.legal_mobile_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (smsCodeField.text.isEmpty()) {
                    Toast.makeText(context, R.string.sms_code_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (businessAddressField.text.isEmpty()) {
                    Toast.makeText(context, R.string.business_address_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (businessNumberField.text.isEmpty()) {
                    Toast.makeText(context, R.string.business_number_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (businessStartDateField.text.isEmpty()) {
                    Toast.makeText(context, R.string.business_start_date_require, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // addProperty replaces any earlier value, so going back, editing and pressing next
                // again overwrites the previous entries.
                owner.certificateObject.apply {
                    addProperty("legal_person", idCardImagePath)
                    addProperty("business_license", businessCardImagePath)
                    addProperty("name", businessNameField.text.toString())
                    addProperty("legal_person_name", legalNameField.text.toString())
                    addProperty("legal_person_mobile", legalMobileField.text.toString())
                    addProperty("validate_code", smsCodeField.text.toString())
                    addProperty("business_license_address", businessAddressField.text.toString())
                    addProperty("business_license_no", businessNumberField.text.toString())
                    // An empty end date falls back to the field's hint
                    addProperty("business_license_time",
                            businessStartDateField.text.toString() + " — " +
                                    (if (businessEndDateField.text.isNullOrEmpty()) businessEndDateField.hint else businessEndDateField.text).toString())

                }
                // The second step's refreshView runs inside showNextView and reads the values just
                // written.
                owner.showNextView()
            }

            // Taps are ignored only while the countdown runs, not while the code request itself is
            // still pending.
            sendSmsCodeButton.setOnClickListener {
                if (countDownTimer != null) { return@setOnClickListener }

                // Counts down 60 s in 1 s ticks. Each tick shows the whole seconds left, so 59500
                // ms shows 59 because of integer division.
                fun startTimer() {
                    countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                        override fun onFinish() {
                            sendSmsCodeButton.setText(R.string.get_sms_code)
                            // Clearing the field lets the next tap request a new code.
                            countDownTimer = null
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            sendSmsCodeButton.apply { text = getString(R.string.re_send_sms_code_format, millisUntilFinished / 1000)}
                        }
                    }

                    countDownTimer?.start()
                }

                // The spinner is dismissed in the callback either way. The countdown starts only
                // on success, and the server message is shown in both cases.
                val hud = showSpinIndicator()
                call = CommonApi.requestValidateCode(legalMobileField.text.toString()) { success, _, message ->
                    hud.dismiss()

                    if (success) {
                        startTimer()
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }

            fillField()
        }

        /**
         * Holds the pending SMS request so that onDestroyView can cancel it.
         */
        private var call: Call<*>? = null

        /**
         * Request codes that tell the two picker launches apart in onActivityResult.
         */
        companion object {
            private const val idCardRequestCode = 18

            private const val businessCardRequestCode = 17
        }

        /**
         * Only RESULT_OK is handled. The first selected item is used, preferring its cutPath when
         * it is non-null and falling back to path. Assigning the path also makes its isInitialized
         * check pass.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            if (resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    businessCardRequestCode -> {
                        PictureSelector.obtainMultipleResult(data)?.also {
                            businessCardImagePath = it.first().cutPath ?: it.first().path
                            businessCardView.also { imageView ->
                                Glide.with(imageView)
                                        .load(businessCardImagePath)
                                        .into(imageView)
                            }
                        }
                    }
                    idCardRequestCode -> {
                        PictureSelector.obtainMultipleResult(data)?.also {
                            idCardImagePath = it.first().cutPath ?: it.first().path
                            idCardView.also { imageView ->
                                Glide.with(imageView)
                                        .load(idCardImagePath)
                                        .into(imageView)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Cancels the timer and request so that their callbacks do not touch views that are gone.
         * Clearing countDownTimer also lets a recreated view send a code again.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            countDownTimer?.cancel()
            countDownTimer = null
            call?.cancel()
            call = null
        }
    }

    /**
     * Has two modes: read-only with the stored certification when the status is 0, or a review of
     * certificateObject filled by the first step, with upload and submit.
     */
    class SecondFragment : Fragment() {

        val owner by lazy { requireActivity() as MerchantAuthenticateActivity }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_merchant_authenticate_second_step, container, false)
        }

        /**
         * Holds the certification request for cancellation. The image upload in the submit handler
         * is not stored here.
         */
        var call: Call<*>? = null

        /**
         * Shows the stored certification, hides bottomLayout, and greys out the previous button
         * with the in-progress text.
         */
        fun fillField() {
            User.self?.businessInfo?.certification?.apply {
                businessCardView.also {
                    Glide.with(it)
                            .load(this.businessLicense)
                            .into(it)
                }

                idCardView.also {
                    Glide.with(it)
                            .load(this.legalPerson)
                            .into(it)
                }

                businessNameLabel.text = this.name
                legalNameLabel.text = this.legalPersonName
                legalMobileLabel.text = this.legalPersonMobile
                businessAddressLabel.text = this.businessLicenseAddress
                businessNumberLabel.text = this.businessLicenseNo
                businessDateRangeLabel.text = this.businessLicenseTime

                bottomLayout.visibility = View.GONE
                previousStepButton.setBackgroundResource(R.drawable.gray_color_button)
                previousStepButton.setText(R.string.apply_in_progress)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Used by both submit paths. It sends certificateObject as it stands, dismisses the
            // spinner in the callback, finishes the activity only on success and always shows the
            // server message.
            val postCertification: (KProgressHUD) -> Unit = { hud ->
                call = Merchant.applyCertification(owner.certificateObject) { success, _, message ->
                    hud.dismiss()
                    if (success) {
                        owner.finish()
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }

            previousStepButton.setOnClickListener { owner.showPreviousView() }

            submitButton.setOnClickListener {
                val hud = showSpinIndicator()

                // Only the images still on the device are uploaded. A path that already starts
                // with "http" is a server URL, either prefilled from a rejected submission or left
                // by an earlier upload, and is sent as it is.
                val keys = listOf("legal_person", "business_license").filterNot { owner.certificateObject[it].asString.startsWith("http") }
                // Both images are already URLs, so the upload step is skipped.
                if (keys.isEmpty()) {
                    postCertification(hud)
                } else {

                    // The order here matters: each uploaded image goes back to the key at its place.
                    val paths = keys.map { owner.certificateObject[it].asString }

                    // zip pairs keys and returned images by position, so with keys [legal_person,
                    // business_license] the first image's url goes to legal_person. If the upload
                    // reports success but no list, the callback does nothing further.
                    CommonApi.uploadImages(paths) { success, images, message ->
                        if (success) {
                            images?.run {
                                // The local paths are overwritten with URLs, so if the
                                // certification call then fails, a second submit does not upload
                                // them again.
                                keys.zip(images).forEach { (key, image) -> owner.certificateObject.addProperty(key, image.url) }

                                postCertification(hud)
                            }
                        } else {
                            // On failure the object keeps its local paths, so the next submit
                            // tries the upload again.
                            hud.dismiss()
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Only the read-only mode fills from the stored certification; otherwise the labels
            // wait for refreshView.
            if (User.self?.businessInfo?.certification?.auditStatus == 0) {
                fillField()
            }
        }
        /**
         * Returns early while certificateObject is empty, that is before the first step has passed
         * its checks. Otherwise the first step has set every key read here, so asString finds each
         * one.
         */
        fun refreshView() {
            if (owner.certificateObject.size() < 1) { return }

            owner.certificateObject.apply {
                businessCardView.also {
                    Glide.with(it)
                            .load(this["business_license"].asString)
                            .into(it)
                }

                idCardView.also {
                    Glide.with(it)
                            .load(this["legal_person"].asString)
                            .into(it)
                }

                businessNameLabel.text = this["name"].asString
                legalNameLabel.text = this["legal_person_name"].asString
                legalMobileLabel.text = this["legal_person_mobile"].asString
                businessAddressLabel.text = this["business_license_address"].asString
                businessNumberLabel.text = this["business_license_no"].asString
                businessDateRangeLabel.text = this["business_license_time"].asString
            }

            // Status 0 hides the price and marks the request as in progress. Otherwise the price
            // shows InitializeInfo's businessCertificationScore, or 0 when that info is missing.
            if (User.self?.businessInfo?.certification?.auditStatus == 0) {
                priceLabel.visibility = View.GONE
                previousStepButton.setBackgroundResource(R.drawable.gray_color_button)
                previousStepButton.setText(R.string.apply_in_progress)
            } else {
                priceLabel.text = getString(R.string.merchant_authenticate_price_format, InitializeInfo.self?.businessCertificationScore ?: 0)
            }
        }

        /**
         * Cancels a pending certification request so that its callback cannot finish the activity
         * or show a toast after the view is gone.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            call?.cancel()
            call = null
        }
    }

    /**
     * Shown when the audit status is 1; it only inflates a fixed layout.
     */
    class CertificationPassFragment: Fragment() {


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_merchant_authenticate_pass, container, false)
        }
    }
}
