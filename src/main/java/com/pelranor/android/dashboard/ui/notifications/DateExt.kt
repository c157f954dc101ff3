package com.pelranor.android.dashboard.ui.notifications

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A short time label: "HH:mm" for today, "MM-dd HH:mm" within this year, else "yyyy-MM-dd HH:mm".
 */
fun Date.prettyDateTimePrefix(): String {
    val then = Calendar.getInstance().apply { time = this@prettyDateTimePrefix }
    val now = Calendar.getInstance()
    val pattern = when {
        then.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "yyyy-MM-dd HH:mm"
        then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) -> "MM-dd HH:mm"
        else -> "HH:mm"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}
