/*
 * Handles the business-count response for the current city. When the count is zero it opens
 * ApplyCityPartnerDialog, whose submitted name and mobile go to CommonApi.applyCityPartner, and
 * the reply message is toasted. A failed count request toasts its message instead.
 */
package com.pelranor.android.dashboard.ui.home

import android.widget.Toast

import com.google.gson.JsonObject
import com.pelranor.android.dialog.ApplyCityPartnerDialog
import com.pelranor.android.rest.CommonApi

class CityPartnerCountCallback(private val fragment: HomeFragment) : (Boolean, JsonObject?, String) -> Unit {

    override operator fun invoke(isSuccess: Boolean, countJson: JsonObject?, msg: String) {
        if (isSuccess) {
            if (countJson != null) {
                // A missing key gives null, which is not equal to 0, so no dialog appears.
                if (countJson["businessCount"]?.asInt == 0) { // 当前城市主站数量必须等于0才可以申请城市合伙人
                    // fragment.context!! throws if the fragment has no context when the response
                    // arrives.
                    ApplyCityPartnerDialog(fragment.context!!) { name, mobile ->
                        CommonApi.applyCityPartner(name, mobile, HomeFragment.currentCity ?: "") { isSuccess, result, message ->
                            Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()
                        }
                    }.show()
                }
            }
        } else {
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }

}
