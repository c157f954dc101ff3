/*
 * Dismisses the not-interested request's progress indicator and toasts the server's message
 * whatever the outcome, since isSuccess and result are not read.
 */
package com.pelranor.android.merchant

import android.widget.Toast
import com.google.gson.JsonNull
import com.kaopiz.kprogresshud.KProgressHUD

internal class NotInterestCallback(
        private val action: NotInterestAction,
        private val hud: KProgressHUD
) : (Boolean, JsonNull?, String) -> Unit {

    override fun invoke(
            isSuccess: Boolean,
            result: JsonNull?,
            msg: String
    ) {
        hud.dismiss()
        Toast.makeText(action.fragment.context, msg, Toast.LENGTH_SHORT).show()
    }
}
