// Stand-in for KProgressHUD: com.kaopiz.kprogresshud.KProgressHUD, a progress dialog (android.app.Dialog)
// holding a spinner (ProgressBar) or a custom view, and a label (TextView) under it.
// Grace time: the dialog appears only once graceTime ms have passed since show(), unless dismiss() came
// first. setGraceTime also applies to a show() already called (the HUD is hidden again until the time is up),
// so show().setGraceTime(t) and setGraceTime(t).show() behave the same.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD(private val context: Context?) {
    enum class Style { SPIN_INDETERMINATE }

    private val handler = Handler(Looper.getMainLooper())
    private var customView: View? = null
    private var label: String? = null
    private var widthDp = 0
    private var heightDp = 0
    private var cancellable = true
    private var graceTime = 0
    private var dialog: Dialog? = null
    private var labelView: TextView? = null
    /** uptimeMillis of the pending show(), null when not asked to show (or dismissed). */
    private var shownAt: Long? = null
    private val showDialog = Runnable { if (shownAt != null) dialog()?.show() }

    val isShowing: Boolean get() = dialog?.isShowing == true

    /** The spinner is the only style; a custom view replaces it. */
    fun setStyle(style: Style) = this

    fun setCustomView(view: View) = apply { customView = view }

    fun setLabel(label: String?) = apply {
        this.label = label
        labelView?.apply {
            text = label
            visibility = if (label == null) View.GONE else View.VISIBLE
        }
    }

    /** Least width and height of the box, in dp. */
    fun setSize(width: Int, height: Int) = apply {
        widthDp = width
        heightDp = height
    }

    fun setCancellable(cancellable: Boolean) = apply {
        this.cancellable = cancellable
        dialog?.setCancelable(cancellable)
    }

    fun setGraceTime(graceTime: Int) = apply {
        this.graceTime = graceTime
        val since = shownAt ?: return@apply
        handler.removeCallbacks(showDialog)
        val remaining = since + graceTime - SystemClock.uptimeMillis()
        if (remaining > 0) {
            dialog?.takeIf { it.isShowing }?.hide()
            handler.postDelayed(showDialog, remaining)
        } else {
            showDialog.run()
        }
    }

    fun show() = apply {
        if (shownAt != null) return@apply
        shownAt = SystemClock.uptimeMillis()
        if (graceTime <= 0) showDialog.run() else handler.postDelayed(showDialog, graceTime.toLong())
    }

    fun dismiss() {
        shownAt = null
        handler.removeCallbacks(showDialog)
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    private fun dialog(): Dialog? {
        dialog?.let { return it }
        val context = context ?: return null
        val density = context.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            minimumWidth = (widthDp * density).toInt()
            minimumHeight = (heightDp * density).toInt()
            background = GradientDrawable().apply {
                setColor(Color.argb(0xCC, 0x33, 0x33, 0x33))
                cornerRadius = 10 * density
            }
            addView(customView ?: ProgressBar(context))
            labelView = TextView(context).apply {
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                text = label
                visibility = if (label == null) View.GONE else View.VISIBLE
            }
            addView(labelView)
        }
        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(box)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(cancellable)
            setOnCancelListener { this@KProgressHUD.dismiss() }
        }
        return dialog
    }

    companion object {
        @JvmStatic
        fun create(context: Context?) = KProgressHUD(context)

        @JvmStatic
        fun create(context: Context?, style: Style) = KProgressHUD(context).setStyle(style)
    }
}
