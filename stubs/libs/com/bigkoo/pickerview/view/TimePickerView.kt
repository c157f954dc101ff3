// Stand-in for Android-PickerView: com.bigkoo.pickerview.view.TimePickerView. show() opens a
// DatePickerDialog on today; its OK hands the chosen day (at 00:00, local time) to the OnTimeSelectListener.
package com.bigkoo.pickerview.view

import android.app.DatePickerDialog
import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(private val context: Context?, private val listener: OnTimeSelectListener) {
    fun show() {
        val context = context ?: return
        val today = Calendar.getInstance()
        DatePickerDialog(context, { picker, year, month, day ->
            val chosen = Calendar.getInstance().apply {
                clear()
                set(year, month, day)
            }
            listener.onTimeSelect(chosen.time, picker)
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
    }
}
