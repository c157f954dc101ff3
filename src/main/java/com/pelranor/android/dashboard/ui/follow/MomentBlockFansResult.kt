/*
 * Handles the reply to a block request: dismisses the spinner, reloads the fragment's list from
 * page 1 on success, and shows the server message as a toast either way.
 */
package com.pelranor.android.dashboard.ui.follow

import android.widget.Toast
import com.google.gson.JsonNull
import com.kaopiz.kprogresshud.KProgressHUD

class MomentBlockFansResult(val action: MomentBlockFansAction, val hud: KProgressHUD) :
    (Boolean, JsonNull?, String?) -> Unit {

    override fun invoke(isSuccess: Boolean, body: JsonNull?, msg: String?) {
        hud.dismiss()
        if (isSuccess) {
            //成功后刷新列表
            action.fragment.page = 1
            // The old pages are cleared before reloading, so their items are not shown while page
            // 1 loads.
            action.fragment.momentsList.clear()
            action.fragment.momentAdapter.notifyDataSetChanged()
            action.fragment.loadData()
        }
        Toast.makeText(action.fragment.context, msg, Toast.LENGTH_SHORT)
            .show()
    }
}
