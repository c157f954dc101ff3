/*
 * On a successful delete, removes the moment from the fragment's list, tells the adapter which row
 * went, and updates the moment tab title with the new count; the indicator is dismissed and the
 * message toasted either way.
 */
package com.pelranor.android.merchant

import android.widget.Toast
import com.google.gson.JsonNull
import com.kaopiz.kprogresshud.KProgressHUD

internal class DeleteMomentCallback(
        private val action: DeleteMomentAction,
        private val hud: KProgressHUD
) : (Boolean, JsonNull?, String) -> Unit {

    override fun invoke(
            isSuccess: Boolean,
            result: JsonNull?,
            msg: String
    ) {
        hud.dismiss()
        if (isSuccess) {
            val index = action.fragment.moments.indexOf(action.moment)
            action.fragment.moments.removeAt(index)
            action.fragment.momentAdapter.notifyItemRemoved(index)
            action.fragment.owner.updateMomentTabTitle(action.fragment.moments.size)
        }
        Toast.makeText(action.fragment.context, msg, Toast.LENGTH_SHORT).show()
    }
}
