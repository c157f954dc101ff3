/*
 * Dialog that collects a name and a mobile number. The done button passes both field texts,
 * unchecked and possibly empty, to doneClickListener and then dismisses. The close button only
 * dismisses.
 */
package com.pelranor.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.pelranor.android.R

class ApplyCityPartnerDialog(context: Context, private val doneClickListener: (String, String) -> Unit) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_apply_city_partner)
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // The listener runs before dismiss, while the fields still hold their text.
            doneClickListener(
                findViewById<EditText>(R.id.nameField).text.toString(),
                findViewById<EditText>(R.id.mobileField).text.toString()
            )

            dismiss()
        }
    }
}
