/*
 * A bottom sheet that offers chat sharing, Moments sharing, saving the image, and cancel. The
 * caller supplies one lambda per action. Each option closes the sheet first and then runs its
 * lambda, while cancel only closes it.
 */
package com.pelranor.android.invite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelranor.android.R

class ShareActionDialog(
    private val clickShareSession: () -> Unit,
    private val clickShareMoment: () -> Unit,
    private val clickSaveImage: () -> Unit
) :
    BottomSheetDialogFragment() {

    // The system re-creates a showing sheet (rotation, process restore) with this constructor; its
    // options then only dismiss it.
    constructor() : this({}, {}, {})

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_invite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView() is the view inflated in onCreateView, so all four lookups run on the
        // sheet's own layout.
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.wechatFriendView).setOnClickListener {
            // Dismissing before the callback closes the sheet even when the action, such as
            // writing the image file, takes time.
            dismiss()
            clickShareSession()
        }
        requireView().findViewById<TextView>(R.id.wechatMomentsView).setOnClickListener {
            dismiss()
            clickShareMoment()
        }
        requireView().findViewById<TextView>(R.id.saveImageView).setOnClickListener {
            dismiss()
            clickSaveImage()
        }
    }
}
