package com.pelranor.android.merchant

import android.widget.EditText
import android.widget.Toast
import com.google.gson.JsonObject
import com.kaopiz.kprogresshud.KProgressHUD
import com.pelranor.android.R
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User

/**
 * Sends the edited shop info and takes over the hud. On success the cached user is refreshed, so
 * the next edit starts from the saved values, and the screen closes.
 */
class SaveFormAction(private val activity: EditMerchantInfoActivity) : (KProgressHUD) -> Unit {

    override fun invoke(hud: KProgressHUD) {
        val form = JsonObject().apply {
            addProperty("mobile", activity.findViewById<EditText>(R.id.mobileField).text.toString().trim())
            addProperty("address", activity.findViewById<EditText>(R.id.addressField).text.toString().trim())
            addProperty("detailed_address", activity.findViewById<EditText>(R.id.detailsAddressField).text.toString().trim())
            // The location is sent only when a new address was picked on the map.
            activity.poiItem?.latLonPoint?.let {
                addProperty("longitude", it.longitude)
                addProperty("latitude", it.latitude)
            }
            // Opening hours are sent only once picked.
            activity.findViewById<EditText>(R.id.openTimeField).text.toString().ifEmpty { null }?.let { addProperty("start_time", it) }
            activity.findViewById<EditText>(R.id.closeTimeField).text.toString().ifEmpty { null }?.let { addProperty("end_time", it) }
            // Set only after a changed mobile passed the SMS check.
            activity.mobileCheckCode?.let { addProperty("mobile_check_code", it) }
        }
        Merchant.updateBasicInfo(form) { success, _, msg ->
            hud.dismiss()
            if (success) {
                activity.saved = true
                User.refreshInfo()
                activity.finish()
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
