package com.pelranor.android.dashboard.ui.follow

import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User

class MomentBlockFansAction(val fragment: MomentFragment, val moment: Moment) : () -> Unit {

    override fun invoke() {
        val hud = fragment.showSpinIndicator(cancellable = false).setGraceTime(200).show()
        // Blocks the moment's author. If User.self is null, nothing is sent, call becomes null and
        // the indicator is dismissed at once.
        fragment.call = User.self?.blockFans(moment.userId, MomentBlockFansResult(this, hud))
        if (fragment.call == null) hud.dismiss()
    }
}
