/*
 * Handles the nearby-merchant response. On success, an empty list asks the fragment whether to
 * offer the city-partner dialog. A non-empty list adds markers only for merchants whose businessId
 * is not yet in the shared HomeFragment.merchantList, and a failure toasts the message.
 */
package com.pelranor.android.dashboard.ui.home

import android.widget.Toast

import com.pelranor.android.model.Merchant
import com.pelranor.android.rest.ListWrapper
import com.kaopiz.kprogresshud.KProgressHUD

class NearbyMerchantCallback(
        private val hud: KProgressHUD,
        private val fragment: HomeFragment
) : (Boolean, ListWrapper<Merchant>?, String) -> Unit {

    override operator fun invoke(isSuccess: Boolean, merchantListWrapper: ListWrapper<Merchant>?, msg: String) {
        // Dismissed first, so the HUD closes on both success and failure.
        hud.dismiss()
        if (isSuccess) {
            val merchantList = merchantListWrapper?.data
            // A null body or null data does nothing at all, not even a toast.
            if (merchantList != null) {
                if (merchantList.isEmpty()) {
                    fragment.validShowApplyCityPartnerDialog()
                } else {
                    // A mutable copy is needed because removeAll below filters in place.
                    val mutableList = merchantList.toMutableList()
                    // Only keep merchants that are not already known
                    mutableList.removeAll { it.businessId in HomeFragment.merchantList.map { merchant -> merchant.businessId } }
                    // New merchants join the shared list before their markers are added, so later
                    // responses covering the same area skip these ids.
                    HomeFragment.merchantList.addAll(mutableList)
                    for (merchant in mutableList) {
                        fragment.addMarker(merchant)
                    }
                }
            }
        } else {
            Toast.makeText(fragment.context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
