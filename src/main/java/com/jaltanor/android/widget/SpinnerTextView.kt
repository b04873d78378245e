/*
 * A text field that works as a dropdown selector. Gaining focus calls expand, which shows a
 * PopupWindow with a RecyclerView under the view. Losing focus, or notifySelectedItem, calls
 * collapse, which dismisses the popup and writes selectedItem back into the text and hint. Styling
 * is read once in init from styled attributes. popupStyle picks the dropdown layout and how text
 * and hint are shown. The background resource depends on whether a selection exists,
 * isForceShowFilled and isError. onMeasure keeps the popup as wide as the view.
 */
package com.jaltanor.android.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.utils.LogUtils

class SpinnerTextView : AppCompatEditText {
    private var isClearTextInEdit = false
    private var isShowArrow = false
    private var isGravityCenter = false
    private var isShowText = false
    private var isForceShowFilled = false
    /**
     * An empty string means nothing is selected; expand, collapse and the background choice all
     * test isEmpty on it.
     */
    private var selectedItem: String = ""
    /**
     * Kept apart from the view's own hint because styles 1 and 3 blank the visible hint while an
     * item is selected; collapse restores it from here.
     */
    private var hintText: String = ""

    private var isShowPopup = false
    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var onStateChangedListener: OnStateChangedListener? = null

    private var mListView: RecyclerView? = null
    private var mPopupWindow: PopupWindow? = null
    /**
     * Read as a layout dimension, so it may be WRAP_CONTENT; collapse applies it to this view's
     * own height only when it is positive.
     */
    private var mDropDownItemHeight = 0
    /**
     * Assigned to the popup height on every measure pass; WRAP_CONTENT when the attribute is
     * absent.
     */
    private var mDropDownListMaxHeight = 0
    /**
     * -1 marks an absent resource attribute; every setBackgroundResource call on these fields is
     * guarded against it.
     */
    private var mCollapseDrawable: Int = -1
    private var mCollapseDrawableFilled: Int = -1
    private var mCollapseDrawableError: Int = -1
    private var mExpandDrawable: Int = -1
    private var mExpandDrawableFilled: Int = -1
    private var mDropDownListBackgroundDrawable: Drawable? = null
    private var mDropDownListBackgroundDrawableFilled: Drawable? = null
    private var arrowIconSize: Int = 0

    private var isError = false
    /**
     * Defaults to 1. Style 2 uses the alternate dropdown layout and the plain backgrounds. Styles
     * 1 and 3 hide the text unless isShowText is set and hide the hint while something is
     * selected. Style 1 also blanks the hint while the popup is open.
     */
    private var popupStyle = 1
    private var mNothingSelected = false
    private var mArrowDrawable: Drawable? = null

    constructor(ctx: Context) : super(ctx) {
        init(ctx, null)
    }

    constructor(ctx: Context, attrRes: AttributeSet?) : super(ctx, attrRes) {
        init(ctx, attrRes)
    }

    constructor(ctx: Context, attrRes: AttributeSet?, defStyleAttr: Int) : super(ctx, attrRes, defStyleAttr) {
        init(ctx, attrRes)
    }

    fun setOnStateChangedListener(listener: OnStateChangedListener) {
        onStateChangedListener = listener
    }

    /**
     * Also attaches the adapter to the list created in init; the stored reference lets expand
     * rebind the rows each time it opens.
     */
    fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        this.adapter = adapter
        mListView?.adapter = adapter
    }

    fun getSelectedItem(): String {
        return selectedItem
    }

    fun setSelectedItem(selectedItem: String) {
        this.selectedItem = selectedItem
    }

    /**
     * An empty title keeps the previous selection, but collapse still runs, so the popup closes
     * and the text and hint are refreshed either way.
     */
    fun notifySelectedItem(title: String) {
        LogUtils.println("SpinnerTextView notifySelectedItem")
        if (title.isNotEmpty()) {
            selectedItem = title
        }
        collapse()
    }

    /**
     * In styles 1 and 3, with selectedItem "A", setHint("Pick") shows no hint but stores "Pick"
     * for a later collapse with an empty selection.
     */
    fun setHint(hint: String) {
        hintText = hint
        // Casts select TextView.setHint(CharSequence) instead of this overload
        if (popupStyle == 1 || popupStyle == 3) {
            setHint((if (selectedItem.isEmpty()) hintText else "") as CharSequence)
        } else {
            setHint(hint as CharSequence)
        }
    }

    fun setShowPopup(isShowPopup: Boolean) {
        this.isShowPopup = isShowPopup
    }

    fun isShowPopup(): Boolean {
        return isShowPopup
    }

    fun isShowArrow(): Boolean {
        return isShowArrow
    }

    fun setShowArrow(isShowArrow: Boolean) {
        this.isShowArrow = isShowArrow
    }

    fun isClearTextInEdit(): Boolean {
        return isClearTextInEdit
    }

    fun setClearTextInEdit(isClearTextInEdit: Boolean) {
        this.isClearTextInEdit = isClearTextInEdit
    }

    fun isGravityCenter(): Boolean {
        return isGravityCenter
    }

    fun setGravityCenter(isGravityCenter: Boolean) {
        this.isGravityCenter = isGravityCenter
    }

    fun isShowText(): Boolean {
        return isShowText
    }

    fun setShowText(showText: Boolean) {
        isShowText = showText
    }

    /**
     * Notifies the listener, picks backgrounds, optionally clears typed text, then shows the popup
     * and rebinds the adapter so rows reflect the current state.
     */
    fun expand() {
        LogUtils.println("SpinnerTextView expand")
        isShowPopup = true
        if (onStateChangedListener != null) {
            onStateChangedListener?.onStateChanged(true)
        }
        // Style 2 only swaps the popup background and leaves the view's background unchanged.
        if (popupStyle == 2) {
            mPopupWindow?.setBackgroundDrawable(mDropDownListBackgroundDrawable)
        } else if (selectedItem.isEmpty() && !isForceShowFilled) {
            if (mExpandDrawable != -1) {
                setBackgroundResource(mExpandDrawable)
            }
            if (mDropDownListBackgroundDrawable != null) {
                mPopupWindow?.setBackgroundDrawable(mDropDownListBackgroundDrawable)
            }
        } else {
            if (mExpandDrawableFilled != -1) {
                setBackgroundResource(mExpandDrawableFilled)
            }
            if (mDropDownListBackgroundDrawableFilled != null) {
                mPopupWindow?.setBackgroundDrawable(mDropDownListBackgroundDrawableFilled)
            }
        }
        if (isClearTextInEdit) {
            text?.clear()
        }
        if (popupStyle == 1) {
            setHint("" as CharSequence)
        }
        gravity = Gravity.CENTER_VERTICAL
        mNothingSelected = true
        // Anchored to this view's bottom-left corner; the width comes from the last onMeasure.
        mPopupWindow?.showAsDropDown(this)
        adapter?.notifyDataSetChanged()
    }

    /**
     * If the view is focused, clearFocus fires the focus listener, which calls collapse again; the
     * steps only set state, so running them twice gives the same result.
     */
    fun collapse() {
        LogUtils.println("SpinnerTextView collapse")
        clearFocus()
        isShowPopup = false
        if (onStateChangedListener != null) {
            onStateChangedListener?.onStateChanged(false)
        }
        if (popupStyle == 2) {
            if (mCollapseDrawable != -1) setBackgroundResource(mCollapseDrawable)
        } else {
            if (selectedItem.isEmpty() && !isForceShowFilled) {
                if (mCollapseDrawable != -1) setBackgroundResource(mCollapseDrawable)
            } else {
                if (mCollapseDrawableFilled != -1) setBackgroundResource(mCollapseDrawableFilled)
            }
            // Overrides the collapse background set just above when there is no selection and the
            // error flag is set.
            if (selectedItem.isEmpty() && isError && mCollapseDrawableError != -1) {
                setBackgroundResource(mCollapseDrawableError)
            }
        }
        // Resizes this view itself, not the dropdown rows.
        if (mDropDownItemHeight > 0) {
            layoutParams.height = mDropDownItemHeight
        }
        if (isGravityCenter) {
            gravity = Gravity.CENTER
        }
        // Styles 1 and 3: with selectedItem "A" and isShowText false, the text becomes "" and the
        // hint is also ""; with no selection, the hint shows hintText.
        if (popupStyle == 1 || popupStyle == 3) {
            setText(if (isShowText) selectedItem else "")
            setHint((if (selectedItem.isEmpty()) hintText else "") as CharSequence)
        } else {
            setText(selectedItem)
            setHint(hintText as CharSequence)
        }
        mPopupWindow?.dismiss()
    }

    /**
     * Clears the selection so the next collapse falls into the error branch. The flag stays true
     * afterwards, so later collapses with an empty selection keep the error background.
     */
    fun isError() {
        isError = true
        selectedItem = ""
        if (mCollapseDrawableError != -1) {
            setBackgroundResource(mCollapseDrawableError)
        }
    }

    interface OnStateChangedListener {
        fun onStateChanged(isShowPopup: Boolean)
    }

    interface OnItemSelectedListener {
        /**
         * Callers that pass only a title get an empty key.
         */
        fun onItemSelected(title: String, key: String = "")
    }

    private fun init(ctx: Context, attrRes: AttributeSet?) {
        mNothingSelected = true
        // All reads must happen before recycle below; the TypedArray cannot be used after it.
        val a = ctx.obtainStyledAttributes(attrRes, R.styleable.SpinnerTextView)

        // Must be read before createPopupWindow, which chooses the dropdown layout from it.
        popupStyle = a.getInt(R.styleable.SpinnerTextView_spinnerPopupStyle, 1)
        // getLayoutDimension accepts match_parent, wrap_content or a size, which is why
        // WRAP_CONTENT can reach collapse and must be filtered there.
        mDropDownItemHeight = a.getLayoutDimension(
            R.styleable.SpinnerTextView_spinnerDropDownItemHeight,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mDropDownListMaxHeight = a.getDimensionPixelSize(
            R.styleable.SpinnerTextView_spinnerDropDownMaxHeight,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        mCollapseDrawable = a.getResourceId(
            R.styleable.SpinnerTextView_spinnerCollapseDrawable,
            -1
        )

        mCollapseDrawableFilled = a.getResourceId(
            R.styleable.SpinnerTextView_spinnerCollapseDrawableFilled,
            -1
        )

        mCollapseDrawableError = a.getResourceId(
            R.styleable.SpinnerTextView_spinnerCollapseDrawableError,
            -1
        )

        mExpandDrawable = a.getResourceId(
            R.styleable.SpinnerTextView_spinnerExpandDrawable,
            -1
        )

        mExpandDrawableFilled = a.getResourceId(
            R.styleable.SpinnerTextView_spinnerExpandDrawableFilled,
            -1
        )

        if (a.hasValue(R.styleable.SpinnerTextView_spinnerDropDownBackground)) {
            mDropDownListBackgroundDrawable = a.getDrawable(R.styleable.SpinnerTextView_spinnerDropDownBackground)
        }

        if (a.hasValue(R.styleable.SpinnerTextView_spinnerDropDownBackgroundFilled)) {
            mDropDownListBackgroundDrawableFilled = a.getDrawable(R.styleable.SpinnerTextView_spinnerDropDownBackgroundFilled)
        }

        arrowIconSize = a.getDimensionPixelOffset(
            R.styleable.SpinnerTextView_spinnerArrowSize,
            0
        )

        if (a.hasValue(R.styleable.SpinnerTextView_spinnerArrowDrawable)) {
            mArrowDrawable = a.getDrawable(R.styleable.SpinnerTextView_spinnerArrowDrawable)
            if (mArrowDrawable != null) {
                // setCompoundDrawables uses the drawable's own bounds, so they are set here. With
                // no size attribute, arrowIconSize is 0 and the arrow has zero size.
                mArrowDrawable?.setBounds(0, 0, arrowIconSize, arrowIconSize)
            }
            setCompoundDrawables(null, null, mArrowDrawable, null)
        }

        a.recycle()

        // Create a new PopupWindow
        mPopupWindow = createPopupWindow(ctx)

        // Focus alone drives the open and closed states; tapping the field opens the list and
        // moving focus away closes it.
        setOnFocusChangeListener(OnFocusChangeListener { _: View?, hasFocus: Boolean ->
            LogUtils.println("SpinnerTextView setOnFocusChangeListener")
            if (hasFocus) {
                expand()
            } else {
                collapse()
            }
        })
    }

    /**
     * Assigns mListView as a side effect, so setAdapter can attach the adapter only after init has
     * run. The popup is not focusable, so focus and the keyboard stay on this field while the list
     * is shown.
     */
    private fun createPopupWindow(ctx: Context): PopupWindow {
        val popupWindow = PopupWindow(ctx)

        // Inflate the dropdown layout holding the RecyclerView and add it to the PopupWindow
        val inflater = LayoutInflater.from(ctx)
        val view: View = if (popupStyle == 2) {
            inflater.inflate(R.layout.spinner_dropdown_lang, null)
        } else {
            inflater.inflate(R.layout.spinner_dropdown, null)
        }
        mListView = view.findViewById(R.id.rv_spinner_dropdown)
        mListView?.layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        popupWindow.contentView = view

        // Set other properties of the PopupWindow
        popupWindow.isFocusable = false
        popupWindow.animationStyle = android.R.style.Animation
        // Touches outside the popup do not dismiss it; closing it depends on the field losing
        // focus or on notifySelectedItem.
        popupWindow.isOutsideTouchable = false

        return popupWindow
    }

    private fun calculatePopupWindowHeight(): Int {
        val itemCount: Int = adapter!!.itemCount
        val totalItemHeight: Int = mDropDownItemHeight * itemCount
        return if (mDropDownItemHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            totalItemHeight
        }
    }

    private fun animateArrow(shouldRotateUp: Boolean) {
        val startLevel = if (shouldRotateUp) 0 else 10000
        val endLevel = if (shouldRotateUp) 10000 else 0
        mArrowDrawable?.let {
            ObjectAnimator.ofInt(it, "level", startLevel, endLevel).start()
        }
    }

    /**
     * Runs before each layout, so the popup follows width changes of this view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The popup takes the width given to this view
        mPopupWindow?.width = MeasureSpec.getSize(widthMeasureSpec)
        mPopupWindow?.height = mDropDownListMaxHeight
        // Call super.onMeasure to perform the actual measurement
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Dismisses the popup before detaching, so it does not stay on screen after its anchor view is
     * removed.
     */
    override fun onDetachedFromWindow() {
        mPopupWindow?.dismiss()
        super.onDetachedFromWindow()
    }
}
