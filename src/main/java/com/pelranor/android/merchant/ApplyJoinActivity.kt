/*
 * Collects a merchant application and submits it: store name, an address picked on a map, a detail
 * address, a phone with an SMS check code, a two-level business type and two store photos.
 * Submitting first verifies the SMS code through CommonApi. It then builds a JSON form from the
 * fields and the shared state (latlng, city, selectedSubTag, and both images, whose compressPath
 * holds the uploaded URL) and sends it with Merchant.applyJoin. loadTags fills tags, picks the
 * initial type and sub-type, and builds both popup menus; the type menu rebuilds the sub-type menu
 * on each choice. When the user's business info has auditStatus 0, the form is shown filled in and
 * the submit button is disabled.
 */
package com.pelranor.android.merchant

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelranor.android.BaseActivity
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.MerchantTag
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.android.synthetic.main.activity_apply_join.*
import retrofit2.Call

private const val TAG = "ApplyJoinActivity"

class ApplyJoinActivity : BaseActivity() {

    /**
     * Picked store photos. When an upload succeeds, compressPath is replaced by the uploaded image
     * URL, and that value is what the form sends.
     */
    internal var frontImage: LocalMedia? = null
    internal var insideImage: LocalMedia? = null
    /**
     * Location and city returned by the map picker, or rebuilt from stored business info in edit
     * mode.
     */
    internal var latlng: PoiItem? = null
    internal var city: String? = null
    /**
     * Two-level tag tree from MerchantTag.loadAll: parent tags, each with its children.
     */
    internal val tags: MutableList<MerchantTag> = mutableListOf()
    private var countDownTimer: CountDownTimer? = null
    private lateinit var merchantTypePopupMenu: PopupMenu
    private lateinit var merchantSubTypePopupMenu: PopupMenu

    /**
     * selectedTag is the chosen parent type and selectedSubTag the chosen child; only the child's
     * id is submitted.
     */
    internal var selectedTag: MerchantTag? = null
    internal var selectedSubTag: MerchantTag? = null
    /**
     * Result of the SMS code check; its first value is sent as mobile_check_code.
     */
    internal var validationCode: JsonObject? = null

    /**
     * Image upload requests started from onActivityResult.
     */
    private val calls: MutableList<Call<*>> = mutableListOf()

    /**
     * Searches each parent and then that parent's children, in list order, and returns the first
     * tag with a matching id, or null when none matches.
     */
    private fun findTagById(targetId:String): MerchantTag? {
        for (tag in tags) {
            if (tag.businessTagId == targetId) {
                return tag
            }
            for (subTag in tag.children) {
                if (subTag.businessTagId == targetId) {
                    return subTag
                }
            }
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_join)

        setSupportActionBar(toolbar)
        supportActionBar?.let { bar ->
            bar.setDisplayHomeAsUpEnabled(true)
            bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // The user cannot dismiss the spinner. On success a 60-second countdown starts, and the
        // server message is shown as a toast in both cases.
        getSmsCode.setOnClickListener {
            val dialog = showSpinIndicator(cancellable = false)
            CommonApi.requestValidateCode(merchantMobileField.text.toString()) { success, _, msg ->
                dialog.dismiss()

                if (success) {
                    startCountDownTimer()
                }

                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }

        // The form stays editable when there is no user, no business info, or any audit status
        // other than 0; with status 0 the else branch shows the stored data read-only.
        if (User.self == null || User.self?.businessInfo == null || User.self?.businessInfo?.auditStatus != 0) {
            // Each of these touch listeners returns true, consuming the event so the field never
            // takes focus or opens a keyboard, and each acts only on ACTION_UP. The type menu is
            // built only after the tags load, hence the isInitialized check.
            merchantTypeField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP && this::merchantTypePopupMenu.isInitialized) {
                    merchantTypePopupMenu.show()
                }
                true
            }

            merchantSubTypeField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Without a chosen parent type, a toast asks for one instead of opening the
                    // sub-type menu.
                    selectedTag?.let {
                        merchantSubTypePopupMenu.show()
                    } ?: Toast.makeText(this, R.string.miss_parent_merchant_tag, Toast.LENGTH_SHORT)
                        .show()
                }
                true
            }

            storeAddressField.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Request code 16 is matched in onActivityResult to read the picked location,
                    // city and address.
                    startActivityForResult(Intent(this, PickOnMapActivity::class.java), 16)
                }
                true
            }

            // Opens a single-image picker; request code 17 is the front photo, and 18 below is the
            // inside photo.
            storeFrontImageView.setOnClickListener {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .forResult(17)
            }

            storeInsideImageView.setOnClickListener {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .forResult(18)
            }

            doneButton.setOnClickListener {
                if (!validForm()) {
                    return@setOnClickListener
                }

                // One HUD covers both requests; it is dismissed on a failed code check or when
                // applyJoin answers.
                val progress = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setSize(160, 160)
                    .setLabel(getString(R.string.please_wait))
                    .show()

                // The SMS code is checked before anything is submitted, and the form is built only
                // on success.
                CommonApi.validateSMSCode(
                    merchantMobileField.text.toString(),
                    validationCodeField.text.toString()
                ) { success, result, msg ->
                    if (success) {
                        validationCode = result

                        val form = JsonObject()
                        form.addProperty("name", storeNameField.text.toString())
                        form.addProperty("address", storeAddressField.text.toString())
                        form.addProperty("detailed_address", storeDetailAddressField.text.toString().trim())
                        form.addProperty("longitude", latlng?.latLonPoint?.longitude)
                        form.addProperty("latitude", latlng?.latLonPoint?.latitude)
                        form.addProperty("city",city)
                        // Each photo is sent as a one-element array holding an object with its
                        // url.
                        val insideEnv = JsonArray()
                        val insideEnvObj = JsonObject()
                        insideEnvObj.addProperty("url", insideImage?.compressPath)
                        insideEnv.add(insideEnvObj)
                        form.add("inside_envs", insideEnv)
                        val outsideEnv = JsonArray()
                        val outsideEnvObj = JsonObject()
                        outsideEnvObj.addProperty("url", frontImage?.compressPath)
                        outsideEnv.add(outsideEnvObj)
                        form.add("outside_envs", outsideEnv)
                        form.addProperty("mobile", merchantMobileField.text.toString().trim())
                        // Only the chosen sub-tag's id is sent, not the parent type.
                        form.addProperty("business_tag_id", selectedSubTag?.businessTagId)
                        // Takes the value under the first key of the check result as a string; an
                        // empty or missing result throws here.
                        form.addProperty("mobile_check_code", validationCode?.get(validationCode!!.keySet().first())!!.asString)

                        Merchant.applyJoin(form) { success, _, msg2 ->
                            progress.dismiss()
                            Toast.makeText(this, msg2, Toast.LENGTH_SHORT).show()

                            if (success) {
                                // On success the activity closes; on failure the form stays open
                                // for another attempt.
                                finish()
                            }
                        }
                    } else {
                        progress.dismiss()
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }


            }
        } else {
            // Fills the fields from stored business info and hides the code input. The type comes
            // from the first business tag's parentId, and the loadTags callback later sets both
            // type fields again from its own selection. Each photo shows the first stored URL.
            User.self?.businessInfo?.let { businessInfo ->
                storeNameField.setText(businessInfo.name)
                storeAddressField.setText(businessInfo.address)
                storeDetailAddressField.setText(businessInfo.detailedAddress)
                merchantMobileField.setText(businessInfo.mobile)
                validationCodeLayout.visibility = View.GONE
                merchantTypeField.setText(
                    findTagById(businessInfo.businessTags?.firstOrNull()?.parentId ?: "")?.name
                )
                merchantSubTypeField.setText(businessInfo.businessTags?.firstOrNull()?.name)
                Glide.with(storeFrontImageView).load(businessInfo.outsideEnvs.first().url)
                    .into(storeFrontImageView)
                Glide.with(storeInsideImageView).load(businessInfo.insideEnvs.first().url)
                    .into(storeInsideImageView)
            }

            // Clearing the tint lets the gray drawable show unaltered, and the disabled button
            // cannot submit.
            doneButton.setText(R.string.apply_in_progress)
            doneButton.setBackgroundResource(R.drawable.gray_color_button)
            doneButton.backgroundTintList = null
            doneButton.isEnabled = false
            doneButton.setTextColor(Color.BLACK)
        }

        // The type and sub-type menus that the listeners above open are built only in this call's
        // callback.
        loadTags()


        // A form started with "edit" (a rejected application, auditStatus 2) stays editable and is
        // prefilled. The location, city and both images are rebuilt from the stored data so
        // validForm passes and a resubmit sends the existing URLs without uploading again.
        if (intent.getBooleanExtra("edit", false)) {
            // Unlike the read-only branch, this also sets selectedSubTag to the stored first tag,
            // so that tag is submitted unchanged unless the user picks another.
            User.self?.businessInfo?.let { businessInfo ->
                storeNameField.setText(businessInfo.name)
                storeAddressField.setText(businessInfo.address)
                storeDetailAddressField.setText(businessInfo.detailedAddress)
                merchantMobileField.setText(businessInfo.mobile)
                merchantTypeField.setText(
                    findTagById(businessInfo.businessTags?.firstOrNull()?.parentId ?: "")?.name
                )
                merchantSubTypeField.setText(businessInfo.businessTags?.firstOrNull()?.also {
                    selectedSubTag = it
                }?.name)
                Glide.with(storeFrontImageView).load(businessInfo.outsideEnvs.first().url)
                    .into(storeFrontImageView)
                Glide.with(storeInsideImageView).load(businessInfo.insideEnvs.first().url)
                    .into(storeInsideImageView)

                // Only the coordinates are filled and the other PoiItem arguments stay null, since
                // the form reads only latLonPoint.
                latlng = PoiItem(
                    null, LatLonPoint(
                        businessInfo.latitude, businessInfo.longitude
                    ), null, null
                )

                // The stored URLs go into compressPath, the field the form sends.
                frontImage = LocalMedia().apply {
                    this.compressPath = businessInfo.outsideEnvs.first().url
                }

                insideImage = LocalMedia().apply {
                    this.compressPath = businessInfo.insideEnvs.first().url
                }

                city = businessInfo.city
            }
        }
    }


    internal fun startCountDownTimer() {
        // Runs for 60 s with 1 s ticks, and each tick shows the whole seconds left; for example,
        // 59400 ms shows as 59. When it ends, the button is enabled and relabelled for another
        // request.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                getSmsCode.isEnabled = true
                getSmsCode.setText(R.string.re_get_sms_code)
            }

            override fun onTick(millisUntilFinished: Long) {
                getSmsCode.text =
                    getString(R.string.request_code_count_down, millisUntilFinished / 1000)
            }
        }
        countDownTimer?.start()
    }

    /**
     * Checks the required fields in a fixed order, shows a toast for the first one that is empty
     * or unset, and returns false. It returns true only when all eight checks pass.
     */
    internal fun validForm(): Boolean {
        if (storeNameField.text.isEmpty()) {
            toastFieldRequire(R.string.store_name)
            return false
        }

        if (storeAddressField.text.isEmpty()) {
            toastFieldRequire(R.string.store_address)
            return false
        }

        if (storeDetailAddressField.text.isEmpty()) {
            toastFieldRequire(R.string.store_detail_address)
            return false
        }

        if (validationCodeField.text.isEmpty()) {
            toastFieldRequire(R.string.validation_code)
            return false
        }

        if (merchantMobileField.text.isEmpty()) {
            toastFieldRequire(R.string.merchant_phone)
            return false
        }

        if (merchantTypeField.text.isEmpty()) {
            toastFieldRequire(R.string.merchant_type)
            return false
        }

        if (frontImage == null) {
            toastFieldRequire(R.string.store_front_image)
            return false
        }
        if (insideImage == null) {
            toastFieldRequire(R.string.store_inside_image)
            return false
        }

        return true
    }

    /**
     * Formats the shared "required" message with the given field label.
     */
    private fun toastFieldRequire(res: Int) {
        Toast.makeText(
            this,
            getString(R.string.toast_required, getString(res)),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun loadTags() {

        // Tags are appended to the list; this runs only once, from onCreate.
        MerchantTag.loadAll { success, list, msg ->
            if (success) {
                list?.also {
                    tags.addAll(it)
                }
                // A stored application keeps its own type and sub-type; a new one starts on the
                // first tag and its first child.
                val storedTag = findTagById(User.self?.businessInfo?.businessTags?.firstOrNull()?.businessTagId ?: "")
                // Picks the parent whose children contain the stored tag, or else the first
                // parent. For example, a stored sub-tag under the second parent selects that
                // parent and keeps the stored sub-tag; with no stored tag, the first parent and
                // its first child are chosen.
                selectedTag = tags.firstOrNull { it.children.contains(storedTag) } ?: tags.firstOrNull()
                merchantTypeField.setText(selectedTag?.name)
                selectedTag?.let {
                    selectedSubTag = storedTag ?: it.children.firstOrNull()
                    merchantSubTypeField.setText(selectedSubTag?.name)
                }

                setupTagsMenu()
                // This assumes the loaded list holds at least one tag, since selectedTag falls
                // back to its first element.
                setupSubTagsMenu(selectedTag!!)
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupTagsMenu() {
        merchantTypePopupMenu = PopupMenu(this, merchantTypeField, Gravity.END).also { menu ->
            val m = menu.menu
            // Each item's id and order are its list index, so it.order maps a click back to tags.
            tags.forEachIndexed { index, tag ->
                m.add(
                    0,
                    index,
                    index,
                    tag.name
                )
            }
            menu.setOnMenuItemClickListener {
                merchantTypePopupMenu.dismiss()
                selectedTag = tags[it.order]
                merchantTypeField.setText(selectedTag!!.name)
                setupSubTagsMenu(selectedTag!!)
                // Changing the parent rebuilds the sub-menu and resets the sub-type to the new
                // parent's first child, so a sub-type from another parent is never kept.
                selectedSubTag = selectedTag!!.children.firstOrNull()
                merchantSubTypeField.setText(selectedSubTag?.name)

                true
            }
        }
    }

    /**
     * The click handler closes over tag, so the indices always refer to the children of the parent
     * the menu was built for.
     */
    internal fun setupSubTagsMenu(tag: MerchantTag) {
        merchantSubTypePopupMenu = PopupMenu(this, merchantSubTypeField, Gravity.END).also { menu ->
            val m = menu.menu

            tag.children.forEachIndexed { index, subTag ->
                m.add(
                    0,
                    index,
                    index,
                    subTag.name
                )
            }
            menu.setOnMenuItemClickListener {
                merchantSubTypePopupMenu.dismiss()

                selectedSubTag = tag.children[it.order]
                merchantSubTypeField.setText(selectedSubTag!!.name)
                true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers are ignored, which leaves earlier choices untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                16 -> {
                    // The map picker returns a PoiItem under "latlng", plus city and address
                    // strings.
                    latlng = data?.getParcelableExtra("latlng")
                    city = data?.getStringExtra("city")
                    storeAddressField.setText(data?.getStringExtra("address"))
                }
                17 -> {
                    // Only the first picked image is used. It is previewed from its local path at
                    // once and then uploaded, and the progress view stays visible until the upload
                    // answers.
                    PictureSelector.obtainMultipleResult(data)?.firstOrNull()?.let {
                        frontImage = it
                        Glide.with(this).load(it.path).into(storeFrontImageView)


                        frontImageUploadProgress.visibility = View.VISIBLE
                        calls.add(CommonApi.uploadImages(listOf(it.path)) { success, images, msg ->
                            frontImageUploadProgress.visibility = View.GONE
                            if (success) {
                                // Stores the server URL in compressPath for the form. On failure
                                // the picked file stays selected and a toast shows the message.
                                frontImage?.compressPath = images?.firstOrNull()?.url
                            } else {
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }
                18 -> {
                    // Same flow as the front photo, for the inside photo and its own progress
                    // view.
                    PictureSelector.obtainMultipleResult(data)?.firstOrNull()?.let {
                        insideImage = it
                        Glide.with(this).load(it.path).into(storeInsideImageView)
                        insideImageUploadProgress.visibility = View.VISIBLE
                        calls.add(CommonApi.uploadImages(listOf(it.path)) { success, images, msg ->
                            insideImageUploadProgress.visibility = View.GONE
                            if (success) {
                                insideImage?.compressPath = images?.firstOrNull()?.url
                            } else {
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer keeps its ticks from updating the button after the activity is
        // destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
