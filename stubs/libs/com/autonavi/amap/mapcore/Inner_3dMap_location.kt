// Stand-in for AMap 3D map SDK: com.autonavi.amap.mapcore.Inner_3dMap_location, the Location the map hands
// to OnMyLocationChangeListener (errorCode 0 = a good fix; city and cityCode from the gazetteer).
package com.autonavi.amap.mapcore

import android.location.Location

@Suppress("ClassName")
class Inner_3dMap_location(fix: Location) : Location(fix) {
    var errorCode = 0
    var errorInfo: String? = null
    var city: String? = null
    var cityCode: String? = null
}
