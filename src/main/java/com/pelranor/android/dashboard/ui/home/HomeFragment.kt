/*
 * Drives the home map screen: it shows merchants of the chosen tag as markers on the map, cycles
 * recommended events and "top" merchants, and shows incoming chat messages in a rotating banner.
 * On the first location fix, or on a permission denial or a city change, queryDefaultTag is
 * called. It feeds loadType, which picks default parent and child tags and assigns currentType.
 * That setter restyles the map, clears markers and reloads nearby merchants and recommended
 * events. The companion's currentCity, latLng and merchantList outlive any single view, so a
 * recreated view redraws from them. The two CountDownTimers, the message listener and the pending
 * network calls are tied to the view and are torn down in onPause and onDestroyView.
 */
package com.pelranor.android.dashboard.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.autonavi.amap.mapcore.Inner_3dMap_location
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.conversation.ChatActivity
import com.pelranor.android.dashboard.ui.SearchMerchantActivity
import com.pelranor.android.dashboard.ui.city.ChangeCityActivity
import com.pelranor.android.holder.calls
import com.pelranor.android.holder.showSpinIndicator
import com.pelranor.android.merchant.MerchantActivity
import com.pelranor.android.model.DefaultTagId
import com.pelranor.android.model.Event
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.Merchant
import com.pelranor.android.model.MerchantTag
import com.pelranor.android.model.User
import com.pelranor.android.qrcode.ScanQRCodeActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import java.io.Serializable
import java.util.LinkedList
import java.util.Locale
import retrofit2.Call

private const val TAG = "HomeFragment"

/**
 * Nearly every helper looks views up through requireView, so they may only run between
 * onViewCreated and onDestroyView; the timers and callbacks below depend on that window.
 */
class HomeFragment : Fragment() {
    /**
     * Assigned in onViewCreated; every map access before that throws, and the lifecycle forwards
     * onResume, onPause and onDestroy to it.
     */
    private lateinit var mapView: MapView
    /**
     * Non-null means automatic event rotation is running; startRecommendEventCountDownTimer
     * returns early while it is set, so anything that wants a restart must cancel and null it
     * first, as the arrows and onPause do.
     */
    private var recommendEventCountDownTimer: CountDownTimer? = null
    /**
     * Kept only so onDestroyView can cancel an event request still in flight; the callback nulls
     * it on arrival.
     */
    private var recommendEventCall: Call<*>? = null
    /**
     * Works as a rotating queue: the head is the next event to show, and each shown event is moved
     * to the tail. Only whole-list assignments run the setter; poll, add and push do not.
     */
    private var recommendEventList: LinkedList<Event> = LinkedList()
        set(value) {
            field = value
            // While the fragment is not visible the new list is stored silently: the card and
            // timer are left as they were until a later assignment, such as onResume's
            // loadRecommendEvent.
            if (isVisible) {
                if (recommendEventList.isEmpty()) {
                    requireView().findViewById<View>(R.id.recommendEventView).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.recommendEventView).visibility = View.VISIBLE
                    // Two or more events start the rotation (a no-op if it already runs); a single
                    // event is drawn straight into the current view, with no switch animation.
                    if (recommendEventList.size > 1) {
                        startRecommendEventCountDownTimer()
                    } else {
                        val event = recommendEventList.first
                        renderRecommendEvent(
                            event,
                            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView
                        )
                    }
                }
            }
        }
    /**
     * Holds the most recent tag request only; each queryDefaultTag or loadType overwrites it, so
     * onDestroyView can cancel just the latest one.
     */
    private var call: Call<*>? = null
    /**
     * Set by getInfoWindow, so it is the marker whose window was built last; hideInfoWindow closes
     * it and forgets it.
     */
    private var lastInfoMarker: Marker? = null
    /**
     * Drawn once around the user's own position when a top merchant is shown; the currentType
     * setter removes it and nulls it so the next top merchant draws a fresh one.
     */
    private var circle: Circle? = null
    /**
     * Non-null means the message banner is cycling; startShowNewMsg then only queues new messages.
     */
    private var msgCountDownTimer: CountDownTimer? = null
    /**
     * Cities for which the partner-count request was already sent by this instance; a city is
     * added before its request, so each city is asked at most once.
     */
    private val appliedCity = mutableListOf<String>()
    internal val firstTypeList = mutableListOf<CheckedTextView>()
    internal val secondTypeList = mutableListOf<CheckedTextView>()
    /**
     * Maps a parent-type button to its child-type column, created lazily by showChildType and
     * reused on later taps; hideAllTypeView hides every column in it.
     */
    internal val secondTypeContainerMap = mutableMapOf<View, LinearLayout>()
    /**
     * Last raw location from the map's location callback, kept whether or not the fix succeeded;
     * the my-location button reads its city for the label.
     */
    private var userRealtimeLocation: Inner_3dMap_location? = null
    /**
     * lateinit: reading it before loadType has succeeded throws. loadType sets it and
     * preparedParentType to the same default parent; showChildType copies the prepared one into
     * this field when a parent without children is chosen.
     */
    internal lateinit var selectedParentType: MerchantTag
    internal lateinit var preparedParentType: MerchantTag
    /**
     * Remembers the last non-null child type. The recommend button nulls selectedChildType, and
     * the my-location button restores it from here.
     */
    private var selectedChildTypeBackup: MerchantTag? = null
    internal var selectedChildType: MerchantTag? = null
        set(value) {
            field = value
            value?.let {
                selectedChildTypeBackup = it
            }
        }
    /**
     * The tag whose merchants, map style and marker colours are shown; decideMerchantMarkerBG and
     * markerBGNameFromLight read it with !!, so they need it set.
     */
    internal var currentType: MerchantTag? = null
        set(value) {
            // A reload happens only for a non-null value while visible, and only if it differs
            // from the current value or a top merchant is selected. It sets the style, drops
            // markers and the circle, empties merchantList, then fetches again. A null value, or
            // any value while hidden, is just stored. A same-value assignment with no top merchant
            // changes nothing. Example: the my-location button assigns null then the same tag; the
            // null is stored, so the second assignment counts as a change and reloads.
            if (value != null && isVisible) {
                if (field != value || selectedTopMerchant != null) {
                    mapView.map.setCustomMapStyle(
                        CustomMapStyleOptions().setStyleId(value.mapStyleId)
                    )
                    removeAllCustomMarker()
                    circle?.let {
                        it.remove()
                        circle = null
                    }
                    field = value
                    merchantList.clear()
                    loadNearbyMerchant()
                    loadRecommendEvent()
                }
            } else {
                field = value
            }
        }
    /**
     * Circular queue for the recommend button; filled from the server only when empty, then
     * rotated head to tail on each tap.
     */
    internal val topMerchantList = LinkedList<Merchant>()
    /**
     * Only the markers added through addMarker, so removeAllCustomMarker can take them off the
     * map; the my-location dot is not among them.
     */
    private val merchantMarkerList = mutableListOf<Marker>()
    /**
     * The setter stores the merchant first and then calls showTopMerchant, so addMarker sees it
     * non-null and opens the new marker's window. Null only clears it; the map is left alone.
     */
    internal var selectedTopMerchant: Merchant? = null
        set(value) {
            field = value
            showTopMerchant(value)
        }

    /**
     * Shared by all instances and kept across view recreation; onViewCreated redraws markers from
     * merchantList instead of fetching again when it is not empty.
     */
    companion object {
        /**
         * Starts as the default_city string and is replaced by the first location fix or by a city
         * picked in ChangeCityActivity; queryDefaultTag requires it non-null.
         */
        var currentCity: String? = App.self.getString(R.string.default_city)
        /**
         * Initial camera target and the search centre for loadNearbyMerchant. It is overwritten by
         * the first successful fix and by the my-location button, but not by camera moves in the
         * shown code.
         */
        var latLng: LatLng? = LatLng(23.12908, 113.26436)
        internal val merchantList = mutableListOf<Merchant>()
    }

    /**
     * Passed as the search radius to both nearbyList and topList.
     */
    var range = 10f

    /**
     * Filled by queryDefaultTag before it calls loadType, which dereferences it with !!; so
     * loadType must only run from that callback.
     */
    private var defaultTagId: DefaultTagId? = null
    /**
     * Only the geocode search uses this field; geoSearchListener dismisses it and sets it back to
     * null.
     */
    private var spinView: KProgressHUD? = null

    /**
     * The full tag tree from the last successful loadType, with children already given their
     * parents' missing properties.
     */
    internal val typeList = mutableListOf<MerchantTag>()
    /**
     * FIFO of messages waiting for the banner; startShowNewMsg appends and each timer tick polls
     * one.
     */
    private val msgList = LinkedList<TIMMessage>()


    /**
     * Pixel sizes computed once at construction and reused when building the child-type cells.
     */
    internal val dp16 = ConvertUtils.dp2px(16f)
    internal val dp8 = ConvertUtils.dp2px(8f)
    internal val dp12 = ConvertUtils.dp2px(12f)

    /**
     * Runs 10 seconds after an arrow tap: restores right-to-left animations and resumes auto
     * rotation. The arrows null the timer first, so the start is not skipped. Paused, or with the
     * view gone, it does nothing: onResume's event load restarts the rotation.
     */
    private val delayAction = Runnable {
        if (isResumed) {
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .inAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .outAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
            startRecommendEventCountDownTimer()
        }
    }


    /**
     * When every permission is already granted no request is made, and the map flow starts from
     * locateUser in onViewCreated alone; otherwise onRequestPermissionsResult continues it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkPermission()
    }

    /**
     * Cycles through topMerchantList: the head is polled, made the selected merchant, and
     * re-appended to the tail, so repeated taps go round the list. When the list is empty, it
     * fetches from the server around the map's own location, once it has a fix, and shows the
     * first result. On failure only a toast is shown.
     */
    private fun showTopMerchant() {
        // Example: with [A, B, C], a call polls A, assigns it (which moves the camera and adds A's
        // marker) and appends it, leaving [B, C, A]. Polling an empty list does nothing.
        val switchTopMerchant = {
            topMerchantList.poll()?.let {
                selectedTopMerchant = it
                // 在最后加上
                topMerchantList.add(it)
            }
        }
        if (topMerchantList.isEmpty()) {
            // Both the stored latLng and a live fix are needed, and a tag must be selected; if any
            // is missing the tap does nothing and gives no message.
            if (latLng != null && mapView.map.myLocation != null) {
                currentType?.let { type ->
                    val spinView =
                        showSpinIndicator(cancellable = false).setGraceTime(300).show()
                    val myLatLng =
                        LatLng(mapView.map.myLocation.latitude, mapView.map.myLocation.longitude)
                    // The request is centred on the live fix, not on the stored latLng; note that
                    // the longitude comes before the latitude.
                    Merchant.topList(type.businessTagId, myLatLng.longitude, myLatLng.latitude, range) { success, body, msg ->
                        spinView.dismiss()
                        if (success) {
                            body?.let {
                                // If the server returns no merchants, switchTopMerchant polls
                                // nothing and no merchant gets selected.
                                topMerchantList.addAll(it.data)
                            }
                            switchTopMerchant()
                        } else {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            switchTopMerchant()
        }
    }

    /**
     * Only forward geocoding is used, so the reverse callback is empty. A search with no match
     * still dismisses the spinner, but leaves the camera and city label unchanged.
     */
    private val geoSearchListener = object : GeocodeSearch.OnGeocodeSearchListener {
        override fun onRegeocodeSearched(result: RegeocodeResult?, resultCode: Int) {
        }

        override fun onGeocodeSearched(result: GeocodeResult?, resultCode: Int) {
            spinView?.dismiss()
            spinView = null
            result?.geocodeAddressList?.firstOrNull()?.let {
                mapView.map.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(
                            it.latLonPoint.latitude,
                            it.latLonPoint.longitude
                        )
                    )
                )
                requireView().findViewById<TextView>(R.id.cityLabel).text = it.city
            }
        }
    }

    /**
     * Only permissions not yet granted are requested; background location is added only on Android
     * Q and later, where it is a separate permission. The code 34 is matched in
     * onRequestPermissionsResult.
     */
    private fun checkPermission() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        val needPermissions =
            permissions.filter {
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }
        if (needPermissions.isNotEmpty()) {
            requestPermissions(needPermissions.toTypedArray(), 34)
        }
    }

    /**
     * Each marker is removed from the map and then the list is emptied, so a later call does not
     * touch the same markers again.
     */
    private fun removeAllCustomMarker() {
        merchantMarkerList.forEach {
            it.remove()
        }
        merchantMarkerList.clear()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, does nothing. Any denial
        // shows a toast and loads tags for the stored currentCity, so merchants still appear
        // without location. Full consent reloads the map and starts locating.
        if (requestCode == 34) {
            if (grantResults.isNotEmpty()) {
                if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(context, R.string.permission_not_ready, Toast.LENGTH_LONG).show()
                    requireView().findViewById<TextView>(R.id.cityLabel).text = currentCity
                    queryDefaultTag()
                } else {
                    mapView.map?.reloadMap()
                    locateUser()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_home, container, false)

    @Suppress("EXPERIMENTAL_API_USAGE")
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map view must receive onCreate before its map is used below.
        mapView = view.findViewById(R.id.mapView)
        mapView.onCreate(savedInstanceState)

        // The camera opens on the stored latLng at zoom 13, facing north and tilted 30 degrees;
        // the later zoomTo(13) sets the same zoom again.
        val cameraPosition =
            CameraPosition.Builder().target(latLng).zoom(13f).bearing(0f).tilt(30f).build()
        mapView.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Request code 1 is the one onActivityResult checks for a changed city.
        requireView().findViewById<TextView>(R.id.cityLabel).setOnClickListener {
            startActivityForResult(Intent(context, ChangeCityActivity::class.java), 1)
        }

        mapView.map?.apply {
            uiSettings.apply {
                isScaleControlsEnabled = false
                isZoomControlsEnabled = false
            }

            isTrafficEnabled = false

            setOnCameraChangeListener(MapCameraChangeListener(this, this@HomeFragment))

            // The click is always reported as handled. Without a top merchant, a tap on a marker
            // whose window is open closes it, and a tap otherwise opens it. With a top merchant
            // selected, the window is only ever opened.
            setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    hideAllTypeView()
                    // 如果不是搜索了客户
                    if (selectedTopMerchant == null) {
                        if (marker.isInfoWindowShown) {
                            marker.hideInfoWindow()
                            return true
                        }
                    }
                    marker.showInfoWindow()

                    return true
                }
            })

            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                /**
                 * 渲染点击Marker后弹出的商家信息窗口
                 */
                override fun getInfoWindow(marker: Marker): View {
                    // Recorded so hideInfoWindow can close whichever window was built last.
                    lastInfoMarker = marker

                    return View.inflate(context, R.layout.window_merchant_info, null).apply {
                        layoutParams = ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        )
                        val layout = findViewById<GridLayout>(R.id.serviceTagLayout)
                        // addMarker stores businessId in the snippet, and that is matched here;
                        // the top merchant is included because it need not be in merchantList.
                        // With no match the window is the bare layout, with no fields filled.
                        val merchant =
                            (merchantList + listOfNotNull(selectedTopMerchant)).firstOrNull { it.businessId == marker.snippet }
                        if (merchant != null) {
                            // One white-bordered chip per service tag goes into the grid.
                            merchant.serviceTags?.forEach {
                                TextView(layout.context)
                                    .apply {
                                        setBackgroundResource(R.drawable.white_border)
                                        setTextColor(Color.WHITE)
                                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                                        setPadding(
                                            ConvertUtils.dp2px(4f),
                                            ConvertUtils.dp2px(2f),
                                            ConvertUtils.dp2px(4f),
                                            ConvertUtils.dp2px(2f)
                                        )
                                        text = it.name
                                    }
                                    .also {
                                        layout.addView(it)
                                    }
                            }
                            findViewById<TextView>(R.id.nameLabel).setText(merchant.name)
                            val businessHourTextView = findViewById<TextView>(R.id.businessHourTextView)
                            // An empty or missing start time shows "-"; otherwise start and end
                            // are joined, as in "09:00 - 18:00".
                            if (merchant.startTime.isNullOrEmpty()) {
                                businessHourTextView.setText("-")
                            } else {
                                businessHourTextView.setText("${merchant.startTime} - ${merchant.endTime}")
                            }
                            // No service tags: the label switches to the service_tag_with_dot text
                            // and a single "-" is placed in the grid instead of chips.
                            if (merchant.serviceTags.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.serviceTagLabel).setText(R.string.service_tag_with_dot)
                                layout.findViewById<GridLayout>(R.id.serviceTagLayout)
                                    .addView(
                                        TextView(layout.context).apply {
                                            setTextColor(Color.WHITE)
                                            gravity = Gravity.CENTER
                                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                                            text = "-"
                                        }
                                    )
                            } else {
                                findViewById<TextView>(R.id.serviceTagLabel).setText(R.string.service_tag)
                            }
                        }
                    }
                }

                override fun getInfoContents(marker: Marker): View? = null
            })

            setOnInfoWindowClickListener(object : AMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    val intent = Intent(context, MerchantActivity::class.java).apply {
                        putExtra("merchantId", marker.snippet)
                        // A marker's merchant is a nearby one or the recommended (top) one shown.
                        putExtra(
                            "userId",
                            (merchantList + listOfNotNull(selectedTopMerchant)).first { it.businessId == marker.snippet }.userInfo.userId
                        )
                    }
                    startActivity(intent)
                    // While a top merchant is selected its window stays open after the merchant
                    // page is launched.
                    if (selectedTopMerchant == null) {
                        marker.hideInfoWindow()
                    }
                }
            })

            setOnMapClickListener(object : AMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    // A map tap closes the type menus, and it closes the last info window unless a
                    // top merchant is selected.
                    hideAllTypeView()
                    // 如果不是搜索了客户
                    if (selectedTopMerchant == null) {
                        hideInfoWindow()
                    }
                }
            })

            moveCamera(CameraUpdateFactory.zoomTo(13f))
        }
        setupSearchView()
        // On view recreation with a tag already chosen: the style is reapplied, stale marker
        // references from the old map are dropped, and markers are redrawn from the shared
        // merchantList, fetching only when it is empty.
        currentType?.let {
            mapView.map.setCustomMapStyle(
                CustomMapStyleOptions().setStyleId(it.mapStyleId)
            )
            removeAllCustomMarker()

            if (merchantList.isEmpty()) {
                loadNearbyMerchant()
            } else {
                merchantList.forEach {
                    addMarker(it)
                }
            }
        }

        requireView().findViewById<TextView>(R.id.scannerIcon).setOnClickListener {
            startActivity(Intent(context, ScanQRCodeActivity::class.java))
        }
        requireView().findViewById<ImageButton>(R.id.myLocationButton)
            .setOnClickListener {
                // Without a fix there is no location to go back to.
                if (mapView.map.myLocation == null) return@setOnClickListener
                // 移动到自己的位置
                mapView.map.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(mapView.map.myLocation.latitude, mapView.map.myLocation.longitude)))
                // 清空top商家
                selectedTopMerchant = null
                // 选中原始的主营物品
                selectedChildType = selectedChildTypeBackup
                // 更新目前的位置
                latLng = LatLng(mapView.map.myLocation.latitude, mapView.map.myLocation.longitude)
                // Assigning null first makes the next assignment count as a change in the
                // currentType setter, so the merchants and events around the new latLng are always
                // reloaded, even when the restored child type is the same.
                currentType = null
                currentType = selectedChildType
                // 显示当前所在的城市
                userRealtimeLocation?.let {
                    requireView().findViewById<TextView>(R.id.cityLabel)
                        .text = it.city
                }
            }

        // The same listener instance is removed in onDestroyView.
        TIMManager.getInstance().addMessageListener(timMessageListener)

        // The queue and timer are cleared before opening the chat. The tag on the current view is
        // the message set in updateMsgView; until its sender's profile has come, there is none and
        // the tap does nothing. A null profile leaves chatName null.
        requireView().findViewById<ViewSwitcher>(R.id.msgView).setOnClickListener {
            val message = requireView().findViewById<ViewSwitcher>(R.id.msgView).currentView.tag as? TIMMessage
                ?: return@setOnClickListener
            msgList.clear()
            msgCountDownTimer?.cancel()
            msgCountDownTimer = null

            val profile = TIMFriendshipManager.getInstance().queryUserProfile(message.sender)

            startActivity(
                Intent(context, ChatActivity::class.java).apply {
                    val info = ChatInfo().apply {
                        id = message.sender
                        chatName = profile?.nickName
                    }
                    putExtra("chatInfo", info as Serializable)
                }
            )
        }

        // Runs on every view creation, but the one-time setup in the location callback is guarded
        // by firstLocate, which belongs to this instance.
        locateUser()
        setupTypeView()
        // Clearing the child type keeps its backup, so the my-location button can restore it after
        // the top-merchant view.
        requireView().findViewById<ImageButton>(R.id.recommendButton).setOnClickListener {
            selectedChildType = null
            hideAllTypeView()
            showTopMerchant()
        }
        requireView().findViewById<ImageView>(R.id.leftArrow).setOnClickListener {
            // Stopping the timer first and nulling it lets delayAction start a fresh rotation
            // later.
            recommendEventCountDownTimer?.cancel()
            recommendEventCountDownTimer = null

            // Animations are reversed so the card slides in from the left, matching a step
            // backwards.
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .inAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .outAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)

            // The tail element is shown and moved back to the head, undoing one step of the
            // rotation.
            recommendEventList.pollLast()?.let {
                renderRecommendEvent(
                    it,
                    requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).nextView
                )
                requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showPrevious()
                recommendEventList.push(it)
            }
            // Dropping any pending delayAction before posting a new one means rapid taps only push
            // the restart 10 seconds past the last tap, instead of queueing several restarts.
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).removeCallbacks(delayAction)
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).postDelayed(delayAction, 10000)
        }
        requireView().findViewById<ImageView>(R.id.rightArrow).setOnClickListener {
            recommendEventCountDownTimer?.cancel()
            recommendEventCountDownTimer = null

            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .inAnimation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .outAnimation = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)

            // Same rotation as a timer tick: the head is shown and appended to the tail.
            recommendEventList.poll()?.let {
                renderRecommendEvent(
                    it,
                    requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).nextView
                )
                requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                recommendEventList.add(it)
            }
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).removeCallbacks(delayAction)
            requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).postDelayed(delayAction, 10000)
        }
    }

    /**
     * Fills one of the switcher's two child views with an event. The arrows and the timer pass
     * nextView before switching, and the list setter passes currentView.
     */
    private fun renderRecommendEvent(event: Event, rootView: View) {
        // The view's tag carries the event's preview value for whoever reads the card later.
        rootView.tag = event.preview
        rootView.findViewById<ImageView>(R.id.avatarImageView).apply {
            clipToOutline = true
            Glide.with(this).load(event.userInfo.headImage).into(this)
        }
        rootView.findViewById<TextView>(R.id.nameLabel).text = event.businessInfo.name
        rootView.findViewById<TextView>(R.id.titleLabel).text = event.title
        rootView.findViewById<TextView>(R.id.eventLabel).text = event.typeName
        rootView.findViewById<TextView>(R.id.enterLabel).apply {
            if (!hasOnClickListeners()) {
                setOnClickListener(RecommendEventClickListener(this, this@HomeFragment, rootView, event))
            }
        }
        // Without a live fix the distance shows the "locating" text instead of a number.
        if (mapView.map.myLocation == null) {
            rootView.findViewById<TextView>(R.id.distanceLabel).text = getString(R.string.locating)
        } else {
            val distance = AMapUtils.calculateLineDistance(
                LatLng(mapView.map.myLocation.latitude, mapView.map.myLocation.longitude),
                LatLng(event.businessInfo.latitude, event.businessInfo.longitude)
            ).toInt()
            // The threshold is strictly greater than 1000: 2500 metres goes through
            // distance_K_format with 2.5, while exactly 1000 uses distance_format with 1000.
            if (distance > 1000) {
                rootView.findViewById<TextView>(R.id.distanceLabel).text =
                    getString(R.string.distance_K_format, distance / 1000f)
            } else {
                rootView.findViewById<TextView>(R.id.distanceLabel).text =
                    getString(R.string.distance_format, distance)
            }
        }
    }

    /**
     * Acts only when a merchant is given and the fragment is visible. Other markers are removed,
     * the camera centres on the merchant, and its marker is added with its window open. A
     * 5000-metre circle around the user's own position is drawn once and kept until the
     * currentType setter removes it.
     */
    private fun showTopMerchant(merchant: Merchant?) {
        merchant?.let {
            if (isVisible) {
                removeAllCustomMarker()
                mapView.map.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(it.latitude, it.longitude)
                    )
                )
                addMarker(it)
                if (circle == null) {
                    circle = mapView.map.addCircle(
                        CircleOptions().center(
                            LatLng(
                                mapView.map.myLocation.latitude,
                                mapView.map.myLocation.longitude
                            )
                        ).radius(5_000.0).fillColor(Color.parseColor("#55224d87")).strokeWidth(0f)
                    )
                }
            }
        }
    }

    /**
     * Only a successful result from the city picker (request code 1) with a "target" extra is
     * handled. currentCity is set before queryDefaultTag, which reads it with !!.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 修改城市成功
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            data?.getStringExtra("target")?.let {
                Log.d("HomeFragment", "onActivityResult: target = $it")
                currentCity = data.getStringExtra("city")
                queryDefaultTag()
                loadRecommendEvent()
                // -1.0 marks missing coordinates; if either is missing the city is found by
                // geocoding the target name, and the label is set from the geocode result instead.
                val latitude = data.getDoubleExtra("latitude", -1.0)
                val longitude = data.getDoubleExtra("longitude", -1.0)
                if (latitude == -1.0 || longitude == -1.0) {
                    searchCityLocation(it)
                } else {
                    requireView().findViewById<TextView>(R.id.cityLabel).text = it
                    mapView.map.moveCamera(
                        CameraUpdateFactory.changeLatLng(
                            LatLng(
                                latitude,
                                longitude
                            )
                        )
                    )
                }
                // Type menus are closed whichever way the camera moved.
                hideAllTypeView()
            }
        }
    }

    /**
     * Event rotation stops while paused; the message banner timer is left running until
     * onDestroyView.
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
        recommendEventCountDownTimer?.cancel()
        recommendEventCountDownTimer = null
    }

    /**
     * In-flight calls and the message timer are cancelled here, because their callbacks call
     * requireView, which throws once the view is gone. The view's map goes with it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapView.onDestroy()
        call?.cancel()
        call = null
        TIMManager.getInstance().removeMessageListener(timMessageListener)
        msgCountDownTimer?.cancel()
        msgCountDownTimer = null

        // Every call tracked in calls is cancelled and the list emptied.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
        recommendEventCall?.cancel()
        recommendEventCall = null
    }


    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // The scanner entry is shown only for a logged-in user whose businessInfo.auditStatus
        // equals 1; logged-out users and every other status hide it.
        if ((if (User.isLogin()) User.self else null)?.businessInfo?.auditStatus == 1) {
            requireView().findViewById<TextView>(R.id.scannerIcon).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.scannerIcon).visibility = View.GONE
        }
        // With no merchants yet, the partner check runs once per city and a merchant fetch is
        // tried.
        if (merchantList.isEmpty()) {
            validShowApplyCityPartnerDialog()
        }
        if (merchantList.isEmpty()) {
            loadNearbyMerchant()
        }
        // Reloaded on every resume; the list setter then restarts the rotation that onPause
        // stopped.
        loadRecommendEvent()
    }

    /**
     * Closes only the window recorded by getInfoWindow; windows opened earlier for other markers
     * are not tracked here.
     */
    internal fun hideInfoWindow() {
        lastInfoMarker?.hideInfoWindow()
        lastInfoMarker = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTypeView() {
        requireView().findViewById<ImageButton>(R.id.typeButton).setOnClickListener(
            TypeViewClickListener(this)
        )
    }

    /**
     * Hides the parent menu and every child column built so far.
     */
    internal fun hideAllTypeView() {
        requireView().findViewById<LinearLayout>(R.id.typeContainer).visibility = View.GONE
        secondTypeContainerMap.values.forEach {
            it.visibility = View.GONE
        }
    }

    /**
     * Nothing is requested without a city. Without a tag, an empty tag id is sent. On failure the
     * current list is kept, and each call replaces the stored call handle.
     */
    private fun loadRecommendEvent() {
        if (currentCity.isNullOrEmpty()) {
            return
        }
        recommendEventCall =
            Event.recommendEvent((currentCity!!), currentType?.businessTagId ?: "") { success, events, msg ->
                recommendEventCall = null
                if (success && events != null) {
                    recommendEventList = LinkedList(events)
                }
            }
    }

    /**
     * 加载标签数据
     * 标签的定位用BusinessTagId
     */
    private fun loadType() {
        // Needs defaultTagId, so it must run from queryDefaultTag's callback. Children get
        // inherited properties before the tree is stored. The default parent and child are then
        // looked up by id, and assigning currentType last starts the map reload.
        call = MerchantTag.loadAll { success, tags, msg ->
            if (success) {
                tags?.let {
                    setupChildTagProp(it)
                    typeList.clear()
                    typeList.addAll(it)
                    preparedParentType =
                        it.first { it.businessTagId == defaultTagId!!.cityDefaultParentBusinessTagId }
                    selectedParentType = preparedParentType
                    selectedChildType =
                        selectedParentType.children.first { it.businessTagId == defaultTagId!!.cityDefaultBusinessTagId }
                    currentType = selectedChildType
                }
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A child with no colour, light thresholds or map style takes its parent's.
     * decideMerchantMarkerBG and markerBGNameFromLight depend on these values once a child becomes
     * currentType.
     */
    private fun setupChildTagProp(tags: List<MerchantTag>) {
        tags.forEach { parent ->
            parent.children.forEach { child ->
                // 有的没有设置属性，沿用父类属性
                if (child.colorCode.isNullOrEmpty()) {
                    child.colorCode = parent.colorCode
                }
                if (child.light.isEmpty()) {
                    child.light = parent.light
                }
                if (child.mapStyleId.isNullOrEmpty()) {
                    child.mapStyleId = parent.mapStyleId
                }
            }
        }
    }

    /**
     * Starts the tag chain: default ids for the city, then loadType. currentCity must be non-null
     * here.
     */
    private fun queryDefaultTag() {
        call = DefaultTagId.query(currentCity!!) { success, tagIds, msg ->
            if (success) {
                defaultTagId = tagIds
                loadType()
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Toggles one child column. Every column is hidden first, so only the tapped parent's column
     * can show. A parent without children is applied straight away as currentType and the menus
     * close.
     */
    internal fun showChildType(view: View, type: MerchantTag) {
        // Hide all child type containers
        secondTypeContainerMap.values.forEach {
            it.visibility = View.GONE
        }

        if (type.children.isEmpty()) {
            selectedParentType = preparedParentType
            selectedChildType = null
            hideAllTypeView()
            currentType = selectedParentType
            return
        }

        var locations = intArrayOf(-1, -1)
        view.getLocationOnScreen(locations)

        // First tap on this parent builds its column; later taps only show it again. The column's
        // id is the button's hash code, which the ConstraintSet below targets.
        if (secondTypeContainerMap[view] == null) {
            val layout = requireView().findViewById<LinearLayout>(R.id.typeContainer).parent as ConstraintLayout
            var childTypeContainer = LinearLayout(layout.context).apply {
                id = view.hashCode()
                orientation = LinearLayout.VERTICAL
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
            }
            layout.addView(childTypeContainer)
            secondTypeContainerMap[view] = childTypeContainer

            ConstraintSet().apply {
                clone(layout)
                // Start margin = 10dp + button x + button width, so the column begins 10dp to the
                // right of the button's right edge on screen.
                connect(
                    view.hashCode(),
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    ConvertUtils.dp2px(10f) + locations.first() + view.width
                )
                // Bottom margin = screen height − button y − button height. Example: screen 2000,
                // button at y 1500 with height 120 gives 380, so the column's bottom lines up with
                // the button's bottom at 1620.
                connect(
                    view.hashCode(),
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    ScreenUtils.getScreenHeight() - locations.last() - view.height
                )
            }.applyTo(layout)

            type.children.forEach { merchantType ->
                secondTypeList.add(
                    CheckedTextView(layout.context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ConvertUtils.dp2px(96f),
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setPadding(dp12, dp12 / 2, dp12, dp12)
                            setMargins(0, dp8, 0, 0)
                        }
                        gravity = Gravity.CENTER
                        text = merchantType.name
                        tag = merchantType
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setBackgroundResource(R.drawable.child_bg)
                        // Checked state is taken from selectedChildType when the cell is built.
                        isChecked = merchantType == selectedChildType
                        setTextColor(
                            ResourcesCompat.getColorStateList(
                                resources,
                                R.color.merchant_type_color,
                                null
                            )
                        )
                        // The listener receives the column, the parent button, its screen position
                        // and the parent tag along with the child it stands for.
                        setOnClickListener(
                            ChildTypeClickListener(merchantType, layout, childTypeContainer, this@HomeFragment, view, locations, type)
                        )
                    }.also {
                        childTypeContainer.addView(it)
                    }
                )
            }
        } else {
            secondTypeContainerMap[view]?.visibility = View.VISIBLE
        }
    }

    private fun locateUser() {
        // Stroke and fill colour 0 is fully transparent, so only the map_dot icon marks the user,
        // with no visible accuracy circle.
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(1)
        myLocationStyle.strokeColor(0)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot))
        myLocationStyle.radiusFillColor(0)
        mapView.map.myLocationStyle = myLocationStyle
        mapView.map.isMyLocationEnabled = true
        mapView.map.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location?) {
                // Only the first successful fix (errorCode 0) sets latLng, moves the camera, takes
                // the city and starts the tag and event loads. latLng is set before
                // queryDefaultTag so the later merchant search uses it. Every callback, failed or
                // not, updates userRealtimeLocation.
                if (firstLocate && (location as Inner_3dMap_location).errorCode == 0) {
                    Log.d(
                        "HomeFragment",
                        "local city = ${location.city}"
                    )
                    latLng = LatLng(location.latitude, location.longitude)
                    mapView.map.moveCamera(
                        CameraUpdateFactory.changeLatLng(
                            LatLng(
                                location.latitude,
                                location.longitude
                            )
                        )
                    )
                    firstLocate = false
                    currentCity = location.city
                    requireView().findViewById<TextView>(R.id.cityLabel).text = currentCity
                    queryDefaultTag()
                    loadRecommendEvent()
                } else {
                    Log.d("HomeFragment", "locateUser: ${(location as Inner_3dMap_location).errorInfo}")
                }

                userRealtimeLocation = location
            }
        })
    }

    /**
     * Per instance, so a new fragment instance repeats the first-fix setup.
     */
    private var firstLocate = true

    /**
     * Does nothing unless a tag, a city and latLng are all set. The search is centred on the
     * stored latLng, not on the live fix, and NearbyMerchantCallback receives the spinner together
     * with the fragment.
     */
    internal fun loadNearbyMerchant() {
        currentType?.let {
            currentCity?.let {
                latLng?.let {
                    // 获取自己位置一定距离内的商家
                    // 经度，纬度
                    val spinView =
                        showSpinIndicator(cancellable = false).setGraceTime(600).show()
                    Merchant.nearbyList(
                        currentType!!.businessTagId,
                        it.longitude,
                        it.latitude,
                        range,
                        NearbyMerchantCallback(spinView, this@HomeFragment)
                    )
                }
            }
        }
    }

    internal fun validShowApplyCityPartnerDialog() {
        // Skipped when the city was already asked or the fragment is hidden; a null or empty city
        // is never recorded.
        if (!appliedCity.contains(currentCity) && isVisible) {
            currentCity.let {
                if (!it.isNullOrEmpty()) {
                    appliedCity.add(it)
                    Merchant.cityCount(it, CityPartnerCountCallback(this@HomeFragment))
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupSearchView() {
        // The field acts as a button: ACTION_DOWN opens the search screen and is consumed, so the
        // field itself never takes the touch or receives text here.
        requireView().findViewById<EditText>(R.id.searchView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    startActivity(Intent(context, SearchMerchantActivity::class.java))
                    return true
                }
                return false
            }
        })
    }

    /**
     * The marker's snippet is the businessId that the info window and the click handler match on.
     * With an avatar the marker appears only after the image has loaded; without one a fixed
     * drawable is used at once. While a top merchant is selected the new marker's window opens
     * immediately.
     */
    internal fun addMarker(merchant: Merchant) {

        val latLng = LatLng(
            merchant.latitude, merchant.longitude
        )
        if (merchant.userInfo.headImage != null) {
            makeMerchantMarkerImage(merchant.userInfo.headImage, decideMerchantMarkerBG(merchant)) {
                mapView.map.addMarker(
                    MarkerOptions().position(latLng).setFlat(false).snippet(merchant.businessId)
                        .icon(BitmapDescriptorFactory.fromBitmap(it)).draggable(
                            false
                        )
                ).apply {
                    merchantMarkerList.add(this)
                    if (selectedTopMerchant != null) {
                        showInfoWindow()
                    }
                }
            }
        } else {
            mapView.map.addMarker(
                MarkerOptions().position(latLng).setFlat(false).snippet(merchant.businessId)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.m_79acdf_1))
                    .draggable(
                        false
                    )
            ).apply {
                merchantMarkerList.add(this)
                if (selectedTopMerchant != null) {
                    showInfoWindow()
                }
            }
        }
    }


    /**
     * Builds a drawable name such as "m_79acdf_2" from the tag's colour code and the merchant's
     * light band. getIdentifier returns 0 for a missing drawable, which falls back to m_698a78_1.
     */
    private fun decideMerchantMarkerBG(merchant: Merchant): Int {
        val bgName = "m_" + currentType!!.colorCode!!.toLowerCase(Locale.CHINA) +
                markerBGNameFromLight(merchant.light)
        return resources.getIdentifier(bgName, "drawable", requireContext().packageName)
            .let { if (it == 0) R.drawable.m_698a78_1 else it }
    }

    private fun markerBGNameFromLight(light: Int): String {
        val names = listOf(
            "_1",
            "_2",
            "_3",
            "_4",
            "_5"
        )
        // Needs at least four thresholds in currentType.light. Example with [10, 20, 30, 40]: 5
        // gives _1, 10 gives _2, 25 gives _3, 35 gives _4, and 40 or more gives _5; a negative
        // light also falls through to _5.
        return if (light in 0 until currentType!!.light[0]) {
            names[0]
        } else if (currentType!!.light[0] <= light && light < currentType!!.light[1]) {
            names[1]
        } else if (currentType!!.light[1] <= light && light < currentType!!.light[2]) {
            names[2]
        } else if (currentType!!.light[2] <= light && light < currentType!!.light[3]) {
            names[3]
        } else {
            names.last()
        }
    }

    /**
     * The result is half the background's intrinsic size. With a 200x260 background it is 100x130
     * and inset is 5, so the avatar fills the square (5,5)-(95,95) at the top. On a failed image
     * load the callback never runs, so no marker is added.
     */
    private fun makeMerchantMarkerImage(imageUrl: String, bg: Int, callback: (Bitmap) -> Unit) {
        Glide.with(this).load(imageUrl).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                val avatar = resource.toBitmap()
                val background = resources.getDrawable(bg, null)
                // Both dimensions are halved, and the background is scaled down into the result.
                val height = background.intrinsicHeight / 2
                val width = background.intrinsicWidth / 2
                val bitmap = background.toBitmap()
                val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                val inset = width / 20
                canvas.drawBitmap(
                    bitmap,
                    Rect(0, 0, bitmap.width, bitmap.height),
                    Rect(0, 0, width, height),
                    null
                )
                // The destination rect uses the width for both axes, so the avatar is drawn square
                // in the top part regardless of the background's height.
                canvas.drawBitmap(
                    getCircledBitmap(avatar),
                    Rect(0, 0, avatar.width, avatar.height),
                    Rect(inset, inset, width - inset, width - inset),
                    null
                )
                callback(result)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    /**
     * Output is (w - w/15) by (h - h/15). For 150x150, inset is 10, the output is 140x140, and the
     * rounded rect spans (10,10)-(140,140) with corner radii of about 46.7. SRC_IN keeps the
     * bitmap's pixels only inside that shape; everything outside stays transparent.
     */
    private fun getCircledBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val inset = width / 15
        val height = bitmap.height
        val targetWidth = width - inset
        val targetHeight = height - inset

        val targetBitmap = Bitmap.createBitmap(
            targetWidth, targetHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(targetBitmap)
        val paint = Paint()
        val srcRect = Rect(inset, inset, targetWidth, targetHeight)

        paint.isAntiAlias = true
        // The canvas is cleared to transparent so that, under SRC_IN, only the rounded rect has
        // alpha for the bitmap to land in.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(RectF(srcRect), targetWidth / 3f, targetHeight / 3f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Source and destination rects are equal, so pixels keep their positions; the inset bands
        // on the left and top stay transparent, and the bitmap's right and bottom inset bands fall
        // outside the output.
        canvas.drawBitmap(bitmap, srcRect, srcRect, paint)


        return targetBitmap
    }



    private fun searchCityLocation(cityName: String) {
        // The spinner is kept in the field so geoSearchListener can dismiss it when the result
        // arrives.
        spinView = showSpinIndicator(cancellable = false).setGraceTime(600).show()
        GeocodeSearch(context).apply {
            setOnGeocodeSearchListener(geoSearchListener)
            getFromLocationNameAsyn(GeocodeQuery(cityName, ""))
        }
    }

    /**
     * Messages arrive only while the fragment is visible and the init info is present; senders
     * listed in imNotice are skipped. false is always returned.
     */
    private val msgListener = fun(msg: List<TIMMessage>): Boolean {

        if (isVisible) {
            InitializeInfo.self?.let { info ->
                msg.forEach {
                    if (!info.imNotice.contains(it.sender)) {
                        startShowNewMsg(it)
                    }
                }
            }
        }
        return false
    }

    // 同一个实例用于注册和注销
    private val timMessageListener = TIMMessageListener(msgListener)

    /**
     * The message is queued. If a timer runs, it waits its turn. Otherwise the banner is shown and
     * a 5 s timer starts; its first tick fires at once. Example: three messages at once appear at
     * 0, 5 and 10 s, and at 15 s the empty queue hides the banner and stops the timer.
     */
    private fun startShowNewMsg(msg: TIMMessage) {
        msgList.add(msg)
        if (msgCountDownTimer != null) {
            return
        }
        requireView().findViewById<ViewSwitcher>(R.id.msgView).visibility = View.VISIBLE
        // Long.MAX_VALUE makes the countdown effectively endless; the banner ends only through the
        // empty-queue branch or onDestroyView.
        msgCountDownTimer = object : CountDownTimer(Long.MAX_VALUE, 5000L) {
            override fun onFinish() {
                msgCountDownTimer = null
            }

            override fun onTick(millisUntilFinished: Long) {
                msgList.poll()?.let {
                    updateMsgView(it)
                } ?: run {
                    msgCountDownTimer?.cancel()
                    msgCountDownTimer = null

                    requireView().findViewById<ViewSwitcher>(R.id.msgView).visibility = View.GONE
                }
            }
        }
        msgCountDownTimer?.start()
    }

    /**
     * The sender's profile is fetched before anything changes. On success the text goes into the
     * hidden view, and the message is stored as that view's tag for the click handler. The views
     * are then switched. On error the message is dropped from the banner.
     */
    private fun updateMsgView(msg: TIMMessage) {
        val previewText = MessagePreviewText(msg)
        TIMFriendshipManager.getInstance()
            .getUsersProfile(listOf(msg.sender), false, object : TIMValueCallBack<List<TIMUserProfile>> {

                override fun onSuccess(profiles: List<TIMUserProfile>?) {
                    profiles?.firstOrNull()?.let {
                        (requireView().findViewById<ViewSwitcher>(R.id.msgView).currentView as TextView).text = null
                        ((requireView().findViewById<ViewSwitcher>(R.id.msgView).nextView) as TextView).apply {
                            this.tag = msg
                            // The colour span covers characters 0 to 6, which is the prefix before
                            // the sender's nickname.
                            text = SpannableString("新消息通知：${it.nickName}：${previewText()}").apply { setSpan(ForegroundColorSpan(Color.parseColor("#FF9700")), 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }
                        }
                        requireView().findViewById<ViewSwitcher>(R.id.msgView).showNext()
                    }
                }

                override fun onError(code: Int, desc: String?) {
                }

            })
    }

    /**
     * Returns if rotation is already running. Otherwise a 3 s timer starts whose first tick fires
     * immediately, so the next event is shown at once; each tick draws the head into the hidden
     * view, switches to it and appends the event to the tail.
     */
    private fun startRecommendEventCountDownTimer() {
        if (recommendEventCountDownTimer != null) {
            return
        }
        recommendEventCountDownTimer = object : CountDownTimer(Long.MAX_VALUE, 3000L) {
            override fun onFinish() {
                startRecommendEventCountDownTimer()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher) == null) {
                    return
                }
                recommendEventList.poll()?.let {
                    renderRecommendEvent(
                        it,
                        requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).nextView
                    )
                    requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
                    recommendEventList.add(it)
                }
            }
        }
        recommendEventCountDownTimer?.start()
    }
}
