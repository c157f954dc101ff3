/*
 * Turns edits of the search field into forward-geocode queries. Each change leaving two or more
 * characters starts a new GeocodeSearch with its own listener, so several queries can be in flight
 * and the last to answer sets the map position.
 */
package com.pelranor.android.merchant

import android.text.Editable
import android.text.TextWatcher
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeSearch

class PickOnMapTextWatcher(val activity: PickOnMapActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Geocode the typed address once it has more than one character
        if ((text?.length ?: 0) > 1) {
            activity.searching = true
            GeocodeSearch(activity).apply {
                setOnGeocodeSearchListener(PickOnMapGeocodeListener(this@PickOnMapTextWatcher))
                getFromLocationNameAsyn(
                        GeocodeQuery(
                                text!!.toString(),
                                activity.userLocation?.cityCode
                        )
                )
            }
        }
    }

}
