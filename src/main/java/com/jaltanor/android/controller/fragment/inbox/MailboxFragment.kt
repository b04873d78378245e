/*
 * Shows a paged mail list with pull-to-refresh and load-more, plus an edit mode in which rows are
 * selected and acted on in bulk through three bottom buttons. initView wires the top bar, then the
 * bottom bar, then the list, and the adapter is created only in that last step, so adapter calls
 * made earlier do nothing. Loads go through the adapter's requestServer with the state names
 * "refresh" or "loadMore". String events arrive on the main thread, where onEvent stops the
 * spinners, stamps the update time and, for "update", redraws the selection count and the read
 * button. setTopNavBarMode sets isEdit and the adapter's isSelection together.
 */
package com.jaltanor.android.controller.fragment.inbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltanor.android.R
import com.jaltanor.android.controller.adapter.MailboxAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.widget.CustomLinearLayoutManager
import com.jaltanor.android.widget.PopupDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MailboxFragment : BaseFragment() {
    /**
     * Rebuilt in initRecyclerView on every view creation and null before that, so the safe calls
     * made before it are no-ops.
     */
    private var adapter: MailboxAdapter? = null
    /**
     * Starts false, so the screen opens in browse mode.
     */
    private var isEdit: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mailbox, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every new view is set up, a restored one too.
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the first page each time the screen comes back to the foreground; on the very
        // first show this follows the request already made in initRecyclerView.
        adapter?.requestServer("refresh")
    }

    override fun initView() {
        initTopNavBar()
        initBottomNavBar()
        initRecyclerView()
        // Jumps to the first row without smooth scrolling; the cast relies on the manager set in
        // initRecyclerView being a LinearLayoutManager.
        requireView().findViewById<AppCompatImageView>(R.id.iv_backToTop).clickWithTrigger { _ ->
            (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    private fun initTopNavBar() {
        // Starts the count title at zero; the "update" branch of onEvent rewrites it as the
        // selection changes.
        requireView().findViewById<TextView>(R.id.nav_item_title).text = String.format(getMContext().getString(R.string.txt_select_number_of_msg), 0)
        requireView().findViewById<TextView>(R.id.nav_item_left).text = getMContext().getText(R.string.txt_select_all)
        requireView().findViewById<TextView>(R.id.nav_item_left).setOnClickListener {
            // Works as a toggle: it passes true unless every row is selected, so 2 of 5 selected
            // passes true and 5 of 5 passes false.
            adapter?.isSelectAll(
                adapter?.selectionList?.size != adapter?.itemCount
            )
        }
        requireView().findViewById<TextView>(R.id.nav_item_right).setOnClickListener {
            setTopNavBarMode(!isEdit)
        }
        // Applies the starting mode; on first creation the adapter is still null here, so only
        // visibilities and labels change.
        setTopNavBarMode(isEdit)
    }

    /**
     * Edit mode shows select-all, the count title, Cancel and the bottom action bar and hides
     * view_bottom; browse mode shows only the Edit label and view_bottom.
     */
    private fun setTopNavBarMode(isEdit: Boolean) {
        this.isEdit = isEdit
        adapter?.isSelection = isEdit
        if (isEdit) {
            requireView().findViewById<TextView>(R.id.nav_item_left).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.nav_item_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.nav_item_right).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.nav_item_right).text = getString(R.string.cancel)
            requireView().findViewById<LinearLayout>(R.id.nav_bottom).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.view_bottom).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.nav_item_left).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.nav_item_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.nav_item_right).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.nav_item_right).text = getMContext().getString(R.string.txt_edit_2)
            requireView().findViewById<LinearLayout>(R.id.nav_bottom).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.view_bottom).visibility = View.VISIBLE
            // Leaving edit mode passes false to isSelectAll, as the select-all toggle does when
            // every row was already selected.
            adapter?.isSelectAll(false)
        }
        // Rebinds every row so each one redraws for the new isSelection value.
        adapter?.notifyDataSetChanged()
    }

    private fun initBottomNavBar() {
        // Hidden until edit mode is entered, after which setTopNavBarMode toggles it.
        requireView().findViewById<LinearLayout>(R.id.nav_bottom).visibility = View.GONE
        // Each action first stops on an empty selection, then calls setItemStatusChange, then
        // returns to browse mode. The change must come before setTopNavBarMode(false), because
        // that call passes false to isSelectAll.
        requireView().findViewById<RelativeLayout>(R.id.nav_item_unread).clickWithTrigger {
            if (checkSelectionSizeIsEmpty()) return@clickWithTrigger
            adapter?.setItemStatusChange(true)
            setTopNavBarMode(false)
        }
        requireView().findViewById<RelativeLayout>(R.id.nav_item_tag).clickWithTrigger {
            if (checkSelectionSizeIsEmpty()) return@clickWithTrigger
            // The first button passes only true, while this one and the next pass three flags with
            // a single true in the second or third place.
            adapter?.setItemStatusChange(false, true, false)
            setTopNavBarMode(false)
        }
        requireView().findViewById<RelativeLayout>(R.id.nav_item_bin).clickWithTrigger {
            if (checkSelectionSizeIsEmpty()) return@clickWithTrigger
            adapter?.setItemStatusChange(false, false, true)
            setTopNavBarMode(false)
        }
    }

    /**
     * Returns true and shows an alert only when the selection list exists and is empty; a null
     * adapter or list returns false, so the caller goes on and its safe calls do nothing.
     */
    private fun checkSelectionSizeIsEmpty(): Boolean {
        if (adapter?.selectionList?.isEmpty() == true) {
            val popupDialog = PopupDialog(getMContext())
            popupDialog.setContent(getMContext().getString(R.string.txt_mailbox_not_select))
            popupDialog.setImageRes(R.drawable.ic_alert)
            val confirm = resources.getString(R.string.confirm2)
            popupDialog.setBtn_txt(confirm)
            popupDialog.show()
            return true
        }
        return false
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = CustomLinearLayoutManager(getMContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // With no item animator, notifyDataSetChanged redraws rows without the default change
        // animations.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        adapter = MailboxAdapter(getMContext())
        // A fresh adapter is expected to have no models, so the loading overlay shows and the
        // first page is requested here.
        if (adapter?.models == null) {
            requireView().findViewById<View>(R.id.view_loading).visibility = View.VISIBLE
            adapter?.requestServer("refresh")
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            adapter?.requestServer("refresh")
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            adapter?.requestServer("loadMore")
        }
        // Setting even a null listener makes the overlay clickable, so taps on it are absorbed
        // instead of reaching the list beneath.
        requireView().findViewById<View>(R.id.view_loading)?.setOnClickListener(null)
    }

    /**
     * Writes the current device-local time as dd/MM/yyyy HH:mm:ss, joined to the caption by a
     * full-width colon.
     */
    private fun setUpdateTime() {
        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
        dateFormat.timeZone = calendar.timeZone
        requireView().findViewById<TextView>(R.id.tv_datetime).text = getMContext().getString(R.string.txt_update_date) + "：" + dateFormat.format(Date())
    }

    /**
     * Runs on the main thread for each String event; strings other than the three handled here
     * match no branch and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        when (state) {
            "refresh" -> {
                // Hides the first-load overlay and ends the pull spinner once a refresh reports
                // back.
                requireView().findViewById<View>(R.id.view_loading).visibility = View.GONE
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                setUpdateTime()
            }
            "loadMore" -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                setUpdateTime()
            }
            "update" -> {
                // Returns before touching the bar when the adapter or its selection list is null.
                adapter?.selectionList ?: return
                // Equal counts show the cancel label, including 0 of 0 on an empty list; any other
                // count shows select-all.
                if (adapter?.selectionList?.size == adapter?.itemCount) {
                    requireView().findViewById<TextView>(R.id.nav_item_left).text = getMContext().getString(R.string.txt_select_cancel)
                } else if (adapter?.selectionList?.size != adapter?.itemCount) {
                    requireView().findViewById<TextView>(R.id.nav_item_left).text = getMContext().getText(R.string.txt_select_all)
                }
                // Shows the selection size in the title, so 3 selected rows give the format
                // argument 3.
                requireView().findViewById<TextView>(R.id.nav_item_title).text = java.lang.String.format(getMContext().getString(R.string.txt_select_number_of_msg), adapter?.selectionList?.size)

                // selectionList holds positions into models. unreadCount counts selected items with read
                // == 0 and readCount counts the rest. Example: positions {0, 2} with read 1 and 1 give
                // unreadCount = 0 and readCount = 2, which shows ic_read with txt_unread. An empty selection
                // gives 0 and 0, which falls to the else branch.
                var unreadCount = 0
                var readCount = 0
                // Walks every position from last to first and counts only selected ones; models is
                // taken as non-null here, and a null list throws.
                var index = adapter?.models!!.size - 1
                while (index >= 0) {
                    if (adapter?.selectionList!!.contains(index)) {
                        if (adapter?.models!![index].read == 0) {
                            unreadCount++
                        } else {
                            readCount++
                        }
                    }
                    index--
                }

                // A selection with even one unread row also falls to the else branch, so 1 unread
                // and 3 read shows ic_read_3 with txt_read.
                if (unreadCount == 0 && readCount > 0) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_nav_read).setImageResource(R.drawable.ic_read)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_nav_read).text = resources.getString(R.string.txt_unread)
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_nav_read).setImageResource(R.drawable.ic_read_3)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_nav_read).text = resources.getString(R.string.txt_read)
                }
            }
        }
    }
}
