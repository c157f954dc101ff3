package com.pelranor.android.holder

import android.app.Activity
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.pelranor.android.App
import com.pelranor.android.R
import com.kaopiz.kprogresshud.KProgressHUD
import retrofit2.Call

val calls: MutableList<Call<*>> = ArrayList()

/**
 * Creates the spinner HUD. When show is false it is returned hidden, and the caller must call
 * show() on it later.
 */
fun Activity.showSpinIndicator(text: String = App.self.getString(R.string.please_wait), show: Boolean = true): KProgressHUD {
    return KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .setLabel(text).apply {
                if (show) show()
            }
}

/**
 * This HUD is always shown before it is returned. A check-mark image view stands in for the
 * spinner style.
 */
fun Activity.showSuccessIndicator(text: String = App.self.getString(R.string.publish_success)): KProgressHUD {
    return KProgressHUD.create(this)
            .setCustomView(ImageView(this).apply {
                setImageResource(R.drawable.ic_check_white_56dp)
            })
            .setSize(160, 120)
            .setLabel(text)
            .show()
}

fun Fragment.showSpinIndicator(text: String = App.self.getString(R.string.please_wait), show: Boolean = true): KProgressHUD {
    // The HUD is built on the fragment's context, so the fragment must be attached when this is
    // called.
    return KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .setLabel(text).apply {
                if (show) show()
            }
}
