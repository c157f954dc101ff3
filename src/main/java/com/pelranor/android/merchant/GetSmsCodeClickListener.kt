package com.pelranor.android.merchant

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.pelranor.android.R
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.rest.CommonApi

/**
 * Requests an SMS code for the typed mobile. On success the button stays disabled until the
 * activity's countdown finishes; the server message is shown either way.
 */
class GetSmsCodeClickListener(private val activity: EditMerchantInfoActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val hud = activity.showSpinIndicator()
        CommonApi.requestValidateCode(activity.findViewById<EditText>(R.id.mobileField).text.toString()) { success, _, msg ->
            hud.dismiss()
            if (success) {
                v.isEnabled = false
                activity.startCountDownTimer()
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
