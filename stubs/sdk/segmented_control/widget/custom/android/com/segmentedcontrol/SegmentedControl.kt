// A stand-in for RobertApikyan's SegmentedControl, which no registry serves: a row of segments, one
// per child view given in the layout (e.g. TextViews), exactly one selected. A tap or
// setSelectedSegment selects a segment; the selected child has isSelected = true, so selector
// backgrounds and text colours in the layout show it.
package segmented_control.widget.custom.android.com.segmentedcontrol

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class SegmentedControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val listeners = ArrayList<OnSegmentSelectedListener>()
    private var selected = -1

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (i in 0 until childCount) {
            getChildAt(i).setOnClickListener { setSelectedSegment(i) }
        }
    }

    fun setTypeFace(typeface: Typeface) {
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.typeface = typeface
        }
    }

    fun addOnSegmentSelectListener(listener: OnSegmentSelectedListener) {
        listeners.add(listener)
    }

    /**
     * Selects the segment at position: the listeners hear of the segment left (isSelected false)
     * and the one selected (isSelected true, isReselected true when it already was).
     */
    fun setSelectedSegment(position: Int) {
        val view = getChildAt(position) ?: return
        val previous = selected
        selected = position
        if (previous != position) {
            getChildAt(previous)?.let { old ->
                old.isSelected = false
                listeners.forEach { it.onSegmentSelected(SegmentViewHolder(previous), false, false) }
            }
        }
        view.isSelected = true
        listeners.forEach { it.onSegmentSelected(SegmentViewHolder(position), true, previous == position) }
    }
}

class SegmentViewHolder(val sectionPosition: Int)

fun interface OnSegmentSelectedListener {
    fun onSegmentSelected(viewHolder: SegmentViewHolder, isSelected: Boolean, isReselected: Boolean)
}
