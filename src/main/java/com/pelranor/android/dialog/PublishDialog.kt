/*
 * Bottom sheet that offers ways to publish: a fixed moment entry that opens PublishMomentActivity,
 * plus one cell for each PublishEventType fetched from the server once the view exists. The
 * pending request is kept in call and cancelled in onDestroyView, so it is dropped when the view
 * goes away. When the load succeeds, types is filled and setupFeatureView appends the cells to the
 * flexbox. Finished types open their publish page in WebViewActivity and close the sheet. Other
 * types get a badge and stay unclickable.
 */
package com.pelranor.android.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelranor.android.R
import com.pelranor.android.model.PublishEventType
import com.pelranor.android.moments.PublishMomentActivity
import com.pelranor.android.webbrowser.WebViewActivity
import retrofit2.Call

class PublishDialog : BottomSheetDialogFragment() {

    /**
     * Holds the request started by loadFeature. It is null before loading and again after
     * onDestroyView.
     */
    private var call: Call<*>? = null
    /**
     * Assigned only in the success callback, so setupFeatureView must not run before a successful
     * load.
     */
    private lateinit var types: List<PublishEventType>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_publish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.closeButton).apply {
            setOnClickListener {
                dismiss()
            }
        }

        requireView().findViewById<TextView>(R.id.momentView).apply {
            setOnClickListener {
                startActivity(Intent(context, PublishMomentActivity::class.java))
                // Dismisses after starting the activity, so the sheet does not stay open
                // underneath the new screen.
                dismiss()
            }
        }

        loadFeature()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        call?.cancel()
        call = null
    }

    private fun loadFeature() {
        call = PublishEventType.load { success, response, message ->
            if (success) {
                // On success, a null response throws NullPointerException instead of leaving types
                // unassigned. On failure no cells are built and message is not shown.
                types = response ?: throw NullPointerException()
                setupFeatureView()
            }
        }
    }

    private fun setupFeatureView() {
        types.forEach {
            // One FrameLayout cell is appended per type, in list order; the cell wraps its content
            // on both axes.
            requireView().findViewById<FlexboxLayout>(R.id.featureContainer).addView(
                FrameLayout(requireContext()).apply {
                    layoutParams = FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    // The name sits at the top start of the cell with a 4 dp top margin. The logo
                    // is added later as its top compound drawable, 4 dp above the text.
                    val nameView = TextView(context).apply {
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            setMargins(0, ConvertUtils.dp2px(4f), 0, 0)
                        }

                        this.text = it.name
                        compoundDrawablePadding = ConvertUtils.dp2px(4f)

                        setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.publish_dialog_item_text_color,
                                null
                            )
                        )
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    }

                    addView(nameView)

                    // Glide.with(nameView) ties the load to that view's lifecycle. A CustomTarget
                    // is used because the drawable goes onto the TextView as a compound drawable,
                    // not into an ImageView.
                    Glide.with(nameView).load(it.logo).into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            // Draw the logo at half its size relative to the screen density
                            (resource as BitmapDrawable).apply {
                                // The cast assumes Glide returns a BitmapDrawable; any other
                                // drawable type throws ClassCastException here. Example: on a 440
                                // dpi screen the target density becomes 880.
                                setTargetDensity(ScreenUtils.getScreenDensityDpi() * 2)
                            }

                            nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                null,
                                resource,
                                null,
                                null
                            )
                        }

                        // Left empty: once set, the drawable stays on nameView.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })

                    // Only finished types become tappable. Unfinished ones get the badge branch
                    // and no click listener.
                    if (it.isFinished) {
                        isFocusable = true
                        isClickable = true

                        val outValue = TypedValue()
                        // Resolves the theme's borderless ripple attribute; with resolveRefs true,
                        // outValue.resourceId holds a drawable that setBackgroundResource can use.
                        context.theme.resolveAttribute(
                            android.R.attr.selectableItemBackgroundBorderless,
                            outValue,
                            true
                        )
                        setBackgroundResource(outValue.resourceId)
                        // Naming the clicked view _ keeps it bound to the current
                        // PublishEventType, whose publish value is opened before the sheet closes.
                        setOnClickListener { _ ->
                            WebViewActivity.start(context, it.publish)
                            dismiss()
                        }
                    } else {
                        // Added after nameView so it draws on top. It is 12 dp tall, placed at the
                        // top end corner of the cell, with 8 sp white text on the badge drawable.
                        addView(TextView(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ConvertUtils.dp2px(12f)
                            ).apply {
                                gravity = Gravity.END
                            }
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                            setBackgroundResource(R.drawable.new_msg_badge)
                            setTextColor(Color.WHITE)
                            gravity = Gravity.CENTER
                            setPadding(
                                ConvertUtils.dp2px(2f), 0,
                                ConvertUtils.dp2px(2f), ConvertUtils.dp2px(2f)
                            )
                            text = context.getString(R.string.not_avaliable_feature)
                        })
                    }
                })
        }
    }
}
