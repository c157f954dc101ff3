/*
 * Confirms with the user, then sends a request to stop following the chosen merchant, identified
 * by its businessId, while a non-cancellable spinner is shown. A successful reply removes the
 * merchant from the activity's list and notifies the adapter of that position. A failed reply
 * shows the server message as a toast.
 */
package com.pelranor.android.merchant

import android.widget.Toast
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.User

internal class FollowListCancelFollowLambda(private val activity: FollowListActivity) : (Merchant) -> Unit {

    override fun invoke(merchant: Merchant) {

        ConfirmDialog(
            activity,
            activity.getString(R.string.dialog_msg_cancel_follow),
            activity.getString(R.string.action_sure)
        ) { sure ->

            if (sure) {

                val hud = activity.showSpinIndicator(cancellable = false).setGraceTime(600).show()

                val call = User.self!!.deleteFollow(merchant.businessId) { success, _, msg ->

                    hud.dismiss()

                    if (success) {

                        val index = activity.dataList.indexOf(merchant)
                        activity.dataList.removeAt(index)
                        activity.adapter.notifyItemRemoved(index)
                    } else {

                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }

                    calls.clear()
                }

                // The call is added only after deleteFollow returns it, and the reply callback
                // empties the whole shared calls list, including this entry.
                calls.add(call)
            }
        }.show()
    }
}
