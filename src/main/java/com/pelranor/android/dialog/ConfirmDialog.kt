/*
 * Confirmation dialog built on a custom layout. When given, msg and positiveBtnText replace the
 * info and positive label texts. Each label dismisses the dialog and then reports the choice to
 * listener, false for the negative label and true for the positive one.
 */
package com.pelranor.android.dialog

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelranor.android.R

class ConfirmDialog(
    context: Context,
    val msg: String? = null,
    val positiveBtnText: String? = null,
    val listener: (Boolean) -> Unit
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)

        msg?.apply {
            // The !! requires dialog_confirm to contain each of these ids.
            findViewById<TextView>(R.id.infoLabel)!!.text = this
        }

        positiveBtnText?.apply {
            findViewById<TextView>(R.id.positiveLabel)!!.text = this
        }

        findViewById<TextView>(R.id.negativeLabel)!!.setOnClickListener {
            dismiss()
            listener(false)
        }

        findViewById<TextView>(R.id.positiveLabel)!!.setOnClickListener {
            dismiss()
            listener(true)
        }
    }
}
