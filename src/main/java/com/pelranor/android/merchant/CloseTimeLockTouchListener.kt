package com.pelranor.android.merchant

import android.view.MotionEvent
import android.view.View

/**
 * Consumes every touch on a field locked by a pending change, so no picker opens.
 */
object CloseTimeLockTouchListener : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent) = true
}
