package com.pelranor.android.merchant

import android.app.TimePickerDialog
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.pelranor.android.R

/**
 * Opens a time picker for the closing time. Every touch is consumed, so the field never shows a
 * keyboard; only ACTION_UP opens the picker.
 */
class CloseTimeTouchListener(private val activity: EditMerchantInfoActivity) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            TimePickerDialog(activity, { _, hour, minute ->
                activity.serviceStopTime = String.format("%02d:%02d", hour, minute)
                activity.findViewById<EditText>(R.id.closeTimeField).setText(activity.serviceStopTime)
            }, 0, 0, true).show()
        }
        return true
    }
}
