/*
 * Shows a block tooltip beside a tapped fan row, and when the tooltip is clicked, asks the server
 * to block that fan. The activity's showingTooltip and previousUser fields carry state between
 * taps, so tapping the same user twice closes the tooltip instead of reopening it. A successful
 * reply removes the user from the activity's list and adapter, and a failed one shows the returned
 * message as a toast.
 */
package com.pelranor.android.merchant

import android.graphics.Color
import android.view.View
import android.widget.Toast
import com.pelranor.android.R
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.User
import com.tooltip.Tooltip

internal class FansListBlockTooltipLambda(private val activity: FansListActivity) : (View, User) -> Unit {

    override fun invoke(v: View, user: User) {

        // Closes whatever tooltip is open before deciding whether to show a new one, so a second
        // tap on the same user leaves nothing on screen.
        activity.showingTooltip?.dismiss()

        if (user == activity.previousUser) {
            // hide the tooltip if it already shown
            activity.previousUser = null
        } else {
            activity.previousUser = user

            val tooltip = Tooltip.Builder(v)
                .setDismissOnClick(true)
                .setOnClickListener {

                    val hud = activity.showSpinIndicator(cancellable = false).setGraceTime(600).show()

                    val call = User.self!!.blockFans(user.userId) { success, _, msg ->

                        hud.dismiss()

                        if (success) {

                            // The row's position is looked up by equality when the reply arrives,
                            // not taken from the tap.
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
                .setBackgroundColor(Color.parseColor("#C5CED7"))
                .setText(R.string.action_block)
                .build()

            tooltip.show()

            activity.showingTooltip = tooltip
        }
    }
}
