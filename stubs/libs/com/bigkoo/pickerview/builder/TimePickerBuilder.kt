// Stand-in for Android-PickerView: com.bigkoo.pickerview.builder.TimePickerBuilder (makes a TimePickerView).
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView

/**
 * Unlike the library's builder, this one has no setters for the picker's fields, range or look,
 * and build() only binds the context and listener.
 */
class TimePickerBuilder(private val context: Context?, private val listener: OnTimeSelectListener) {
    fun build() = TimePickerView(context, listener)
}
