// Stand-in for EasyRecyclerViewSidebar: com.camnter.easyrecyclerviewsidebar.EasyRecyclerViewSidebar.
// A vertical strip of section letters, each given an equal share of the height. Touching (down or moving)
// over a letter reports its section to OnTouchSectionListener.onTouchLetterSection (once per change) and
// shows the float view (a TextView float view shows the letter); lifting the finger hides it again.
package com.camnter.easyrecyclerviewsidebar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.camnter.easyrecyclerviewsidebar.sections.EasyImageSection
import com.camnter.easyrecyclerviewsidebar.sections.EasySection

/**
 * Only letter sections are ever built, so onTouchImageSection is never called, while the library's
 * sidebar can also show image sections.
 */
class EasyRecyclerViewSidebar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnTouchSectionListener {
        fun onTouchImageSection(sectionIndex: Int, imageSection: EasyImageSection?)
        fun onTouchLetterSection(sectionIndex: Int, letterSection: EasySection?)
    }

    private var listener: OnTouchSectionListener? = null
    private var sections: List<EasySection> = emptyList()
    private var floatView: View? = null
    private var touched = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun setOnTouchSectionListener(listener: OnTouchSectionListener?) {
        this.listener = listener
    }

    fun setSections(letters: Array<String>) {
        sections = letters.map { EasySection(it) }
        requestLayout()
        invalidate()
    }

    fun setFloatView(view: View?) {
        floatView = view?.apply { visibility = GONE }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = paint.textSize * 2.5f + paddingLeft + paddingRight
        setMeasuredDimension(
            resolveSize(width.toInt(), widthMeasureSpec),
            resolveSize((sections.size * paint.textSize * 1.6f).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (sections.isEmpty()) return
        val slot = (height - paddingTop - paddingBottom).toFloat() / sections.size
        sections.forEachIndexed { i, section ->
            val y = paddingTop + slot * i + slot / 2 - (paint.ascent() + paint.descent()) / 2
            canvas.drawText(section.letter, width / 2f, y, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (sections.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val inner = (height - paddingTop - paddingBottom).coerceAtLeast(1)
                val index = ((event.y - paddingTop) / inner * sections.size).toInt().coerceIn(0, sections.size - 1)
                if (index != touched) {
                    touched = index
                    (floatView as? TextView)?.text = sections[index].letter
                    floatView?.visibility = VISIBLE
                    listener?.onTouchLetterSection(index, sections[index])
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touched = -1
                floatView?.visibility = GONE
            }
        }
        return true
    }
}
