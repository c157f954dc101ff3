/*
 * Builds KProgressHUD overlays: an indeterminate spinner with a "please wait" label and a
 * check-mark success popup. Each has a top-level form that takes a Context, plus thin Activity or
 * Fragment extensions that pass their own context to it. Every variant returns the HUD so the
 * caller can dismiss it later. Default labels are read from string resources through App.self.
 */
package com.pelranor.android.holder

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.pelranor.android.App
import com.pelranor.android.R
import com.kaopiz.kprogresshud.KProgressHUD
import retrofit2.Call

val calls: MutableList<Call<*>> = ArrayList()

/**
 * context is nullable so the Fragment extension can pass Fragment.context straight through;
 * cancellable lets the user dismiss the spinner with back.
 */
fun showSpinIndicator(context: Context?, text: String? = App.self.getString(R.string.please_wait), show: Boolean = true, cancellable: Boolean = true): KProgressHUD {
    return KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .setCancellable(cancellable)
            .setLabel(text).apply {
                // apply hands back the HUD whether or not show ran, so a caller passing show =
                // false gets an unshown HUD to show later.
                if (show) show()
            }
}

fun Activity.showSpinIndicator(text: String? = App.self.getString(R.string.please_wait), show: Boolean = true, cancellable: Boolean = true): KProgressHUD =
        showSpinIndicator(this, text, show, cancellable)

fun showSuccessIndicator(context: Context, text: String = App.self.getString(R.string.publish_success)): KProgressHUD {
    return KProgressHUD.create(context)
            .setCustomView(ImageView(context).apply {
                setImageResource(R.drawable.ic_check_white_56dp)
            })
            .setSize(160, 120)
            .setLabel(text)
            .show()
}

fun Activity.showSuccessIndicator(text: String = App.self.getString(R.string.publish_success)): KProgressHUD =
        showSuccessIndicator(this, text)

fun Fragment.showSpinIndicator(text: String? = App.self.getString(R.string.please_wait), show: Boolean = true, cancellable: Boolean = true): KProgressHUD =
        showSpinIndicator(context, text, show, cancellable)
