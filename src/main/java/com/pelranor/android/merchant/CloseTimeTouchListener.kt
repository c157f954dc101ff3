package com.pelranor.android.merchant

import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.pelranor.android.R

/**
 * Opens a time picker for the closing time. Every touch is consumed, so the field never shows a
 * keyboard; only ACTION_UP opens the picker.
 */
class CloseTimeTouchListener(private val activity: EditMerchantInfoActivity) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            TimePickerBuilder(activity) { date, _ ->
                activity.serviceStopTime = DateFormat.format("HH:mm", date).toString()
                activity.findViewById<EditText>(R.id.closeTimeField).setText(activity.serviceStopTime)
            }.build().show()
        }
        return true
    }
}
