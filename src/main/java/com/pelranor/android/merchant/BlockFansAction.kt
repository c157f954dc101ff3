package com.pelranor.android.merchant

import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment
import com.pelranor.android.model.User

internal class BlockFansAction(
        val fragment: MomentFragment,
        private val moment: Moment
) : () -> Unit {

    override fun invoke() {
        // The indicator is shown before the signed-in user is looked up
        val hud = fragment.showSpinIndicator().setGraceTime(200).show()
        // Blocks the moment's author, not the moment; with no signed-in user no request is sent
        // and the indicator is dismissed at once.
        fragment.call = User.self?.blockFans(moment.userId, BlockFansCallback(
                this,
                hud
        ))
        if (fragment.call == null) hud.dismiss()
    }
}
