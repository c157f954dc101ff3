/*
 * Handles the report types fetched for one moment. After dismissing the indicator, on success it
 * shows a dialog titled with the report title, each type an action that calls postReportType with
 * that type and dynamicId; on failure it toasts the message.
 */
package com.pelranor.android.merchant

import android.widget.Toast
import com.pelranor.android.R
import com.kaopiz.kprogresshud.KProgressHUD

internal class ReportTypeCallback(
        private val fragment: MomentFragment,
        private val hud: KProgressHUD,
        private val dynamicId: String
) : (Boolean, List<String>?, String) -> Unit {

    override fun invoke(
            isSuccess: Boolean,
            result: List<String>?,
            msg: String
    ) {
        hud.dismiss()
        if (isSuccess) {
            // One dialog action per report type, each posting that type for the moment
            SimpleActionDialog(
                    fragment.getString(R.string.title_report),
                    *result!!.map { Pair(it) { fragment.postReportType(it, dynamicId) } }.toTypedArray()
            ).show(fragment.childFragmentManager, "")
        } else {
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
