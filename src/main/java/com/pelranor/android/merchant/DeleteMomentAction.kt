/*
 * Starts deleting one moment, keeping the pending call on the fragment and showing a progress
 * indicator after a 200 ms grace time.
 */
package com.pelranor.android.merchant

import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.model.Moment

internal class DeleteMomentAction(
        val fragment: MomentFragment,
        val moment: Moment
) : () -> Unit {

    override fun invoke() {
        fragment.call = moment.delete(DeleteMomentCallback(
                this,
                fragment.showSpinIndicator().setGraceTime(200).show()
        ))
    }
}
