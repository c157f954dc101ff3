/*
 * Posts the chosen report reason with the result's dynamicId through the fragment.
 */
package com.pelranor.android.dashboard.ui.follow

class MomentReportTypeAction(val reportType: String, val result: MomentReportTypeResult) :
    () -> Unit {

    override fun invoke() {
        result.fragment.postReportType(reportType, result.dynamicId)
    }
}
