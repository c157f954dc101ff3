/*
 * Handles the fetched report reasons: dismisses the spinner, then either shows a dialog with one
 * option per reason or shows the error message as a toast.
 */
package com.pelranor.android.dashboard.ui.follow

import android.widget.Toast
import com.pelranor.android.R
import com.pelranor.android.merchant.SimpleActionDialog
import com.kaopiz.kprogresshud.KProgressHUD

class MomentReportTypeResult(val fragment: MomentFragment, val hud: KProgressHUD, val dynamicId: String) :
    (Boolean, List<String>?, String) -> Unit {

    override fun invoke(isSuccess: Boolean, body: List<String>?, msg: String) {
        hud.dismiss()
        // On success the body must be non-null, because the !! below throws otherwise; each reason
        // becomes an option whose action posts it.
        if (isSuccess) {
            //获取举报类型成功，显示举报类型的选择窗口
            val dialog = SimpleActionDialog(
                fragment.getString(R.string.title_report),
                *body!!.map { it to MomentReportTypeAction(it, this) }.toTypedArray()
            )
            dialog.show(fragment.childFragmentManager, "")
        } else {
            //获取举报类型失败
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
