/*
 * Handles the reply to a not-interested request: dismisses the spinner, removes that moment from
 * the fragment's list on success, and shows the server message as a toast either way.
 */
package com.pelranor.android.dashboard.ui.follow

import android.widget.Toast
import com.google.gson.JsonNull
import com.kaopiz.kprogresshud.KProgressHUD

class MomentNotInterestResult(val action: MomentNotInterestAction, val hud: KProgressHUD) :
    (Boolean, JsonNull?, String) -> Unit {

    override fun invoke(isSuccess: Boolean, body: JsonNull?, msg: String) {
        hud.dismiss()
        if (isSuccess) {
            //成功清除已删除的item
            val index = action.fragment.momentsList.indexOf(action.moment)
            // the list may have been reloaded while the request was pending
            if (index >= 0) {
                action.fragment.momentsList.removeAt(index)
                // Notifying only the removed position lets RecyclerView animate that one row and
                // leave the others in place.
                action.fragment.momentAdapter.notifyItemRemoved(index)
            }
        }
        Toast.makeText(action.fragment.context, msg, Toast.LENGTH_SHORT)
            .show()
    }
}
