// Stand-in for AMap 3D map SDK: com.amap.api.maps.MapView.
// A plain FrameLayout: no tiles; it draws the circles, shows each marker as a clickable ImageView child
// (tag = the Marker) at its projected point and the open info window above its marker. A tap elsewhere is
// a map click. Its AMap (map) keeps the state.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.model.Marker

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map: AMap = AMap(this)
    private var infoWindow: View? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3))
    }

    /**
     * onCreate, onResume and onPause do nothing here; the real MapView creates its map in
     * onCreate, while this one has its map from construction.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() = map.destroy()

    /** The laid-out size, or the display's while the view has none yet. */
    internal fun viewSize(): Pair<Int, Int> =
        if (width > 0 && height > 0) width to height
        else resources.displayMetrics.let { it.widthPixels to it.heightPixels }

    internal fun addMarkerView(marker: Marker) {
        val min = (24 * resources.displayMetrics.density).toInt()
        addView(ImageView(context).apply {
            tag = marker
            minimumWidth = min
            minimumHeight = min
            marker.icon?.bitmap?.let { setImageBitmap(it) }
            marker.icon?.resId?.takeIf { it != 0 }?.let { setImageResource(it) }
            contentDescription = marker.snippet
            setOnClickListener { map.performMarkerClick(marker) }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    internal fun removeMarkerView(marker: Marker) {
        findViewWithTag<View>(marker)?.let { removeView(it) }
    }

    internal fun defaultInfoWindow(marker: Marker): View = TextView(context).apply {
        text = marker.snippet
        setBackgroundColor(Color.WHITE)
    }

    internal fun addInfoWindowView(window: View) {
        infoWindow = window
        addView(window, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    internal fun removeInfoWindowView() {
        infoWindow?.let { removeView(it) }
        infoWindow = null
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Markers stand on their point (bottom centre); the info window stands on its marker.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val marker = child.tag as? Marker ?: continue
            val p = map.projection.toScreenLocation(marker.position)
            child.layout(
                p.x - child.measuredWidth / 2, p.y - child.measuredHeight,
                p.x + (child.measuredWidth + 1) / 2, p.y
            )
        }
        val window = infoWindow ?: return
        val anchor = map.infoWindowMarker?.let { findViewWithTag<View>(it) } ?: return
        val x = (anchor.left + anchor.right) / 2
        window.layout(x - window.measuredWidth / 2, anchor.top - window.measuredHeight, x + (window.measuredWidth + 1) / 2, anchor.top)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val projection = map.projection
        map.circles.forEach {
            val o = it.options
            val p = projection.toScreenLocation(o.centerLatLng)
            val r = (o.radiusMetres / projection.metresPerPixel(o.centerLatLng.latitude)).toFloat()
            paint.style = Paint.Style.FILL
            paint.color = o.fill
            canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), r, paint)
            if (o.stroke > 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = o.stroke
                paint.color = Color.BLACK
                canvas.drawCircle(p.x.toFloat(), p.y.toFloat(), r, paint)
            }
        }
    }

    /**
     * Every touch is consumed, and its ACTION_UP counts as a map click even at the end of a drag;
     * unlike the real map, gestures never pan or zoom the camera here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
            map.performMapClick(map.projection.fromScreenLocation(Point(event.x.toInt(), event.y.toInt())))
        }
        return true
    }
}
