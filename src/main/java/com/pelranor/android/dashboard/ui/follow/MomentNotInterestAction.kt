/*
 * Shows a non-cancellable spinner and sends the not-interested request for this moment, keeping
 * the call on the fragment.
 */
package com.pelranor.android.dashboard.ui.follow

import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment

class MomentNotInterestAction(val fragment: MomentFragment, val moment: Moment) : () -> Unit {

    override fun invoke() {
        val hud = fragment.showSpinIndicator(cancellable = false).setGraceTime(200).show()
        fragment.call = moment.notInterest(MomentNotInterestResult(this, hud))
    }
}
