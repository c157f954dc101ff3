/*
 * Acts as a function object that deletes a moment on the server behind a spinner the user cannot
 * cancel. On success it removes the moment from the activity's list and adapter, and the server
 * message is shown as a toast either way.
 */
package com.pelranor.android.moments

import android.widget.Toast

import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment

internal class DeleteMomentAction(private val activity: MineMomentActivity) :
        (Moment) -> Unit {
    override fun invoke(moment: Moment) {
        // With a 200 ms grace time, the spinner appears only if the request is still running after
        // that delay.
        val progressHud = activity.showSpinIndicator(cancellable = false).setGraceTime(200).show()
        activity.call = moment.delete { succeed, _, msg ->
            progressHud.dismiss()
            if (succeed) {
                // The index is looked up when the response arrives, so the row that is removed
                // matches the list as it is at that moment.
                val index = activity.moments.indexOf(moment)
                activity.moments.removeAt(index)
                activity.momentAdapter.notifyItemRemoved(index)
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
