// Stand-in for AMap navigation SDK: com.amap.api.navi.AmapNaviPage, AmapNaviParams, AmapNaviType and
// INaviInfoCallback. showRouteActivity opens AmapRouteActivity, a plain screen naming the destination.
package com.amap.api.navi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.amap.api.maps.model.Poi

enum class AmapNaviType { DRIVER }

class AmapNaviParams(val start: Poi?, val ways: List<Poi>?, val end: Poi, val naviType: AmapNaviType)

/** Navigation events; the stand-in page reports none. */
interface INaviInfoCallback

class AmapNaviPage private constructor() {
    fun showRouteActivity(context: Context, params: AmapNaviParams, callback: INaviInfoCallback?) {
        val intent = Intent(context, AmapRouteActivity::class.java)
            .putExtra(AmapRouteActivity.EXTRA_NAME, params.end.name)
            .putExtra(AmapRouteActivity.EXTRA_LATITUDE, params.end.coordinate.latitude)
            .putExtra(AmapRouteActivity.EXTRA_LONGITUDE, params.end.coordinate.longitude)
            .putExtra(AmapRouteActivity.EXTRA_TYPE, params.naviType.name)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        private val instance = AmapNaviPage()

        @JvmStatic
        fun getInstance() = instance
    }
}
