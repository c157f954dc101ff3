/*
 * Asks for confirmation, then sends a remove-fan request for the chosen user while a
 * non-cancellable spinner is shown. On success the user is dropped from the activity's list and
 * the adapter is told which row went away. On failure the server message appears as a toast. The
 * pending call sits in the shared calls list until its reply empties that list.
 */
package com.pelranor.android.merchant

import android.widget.Toast
import com.pelranor.android.R
import com.pelranor.android.dialog.ConfirmDialog
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User

internal class FansListRemoveFanLambda(private val activity: FansListActivity) : (User) -> Unit {

    override fun invoke(user: User) {

        ConfirmDialog(
            activity,
            activity.getString(R.string.dialog_msg_remove_fan),
            activity.getString(R.string.action_sure)
        ) { sure ->

            if (sure) {

                val hud = activity.showSpinIndicator(cancellable = false).setGraceTime(600).show()

                val call = User.self!!.removeFans(user.userId) { success, _, msg ->

                    hud.dismiss()

                    if (success) {

                        // The list is changed before notifyItemRemoved so the adapter sees data
                        // that already matches the removal.
                        val index = activity.dataList.indexOf(user)
                        activity.dataList.removeAt(index)
                        activity.adapter.notifyItemRemoved(index)
                    } else {

                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }

                    calls.clear()
                }

                calls.add(call)
            }
        }.show()
    }
}
