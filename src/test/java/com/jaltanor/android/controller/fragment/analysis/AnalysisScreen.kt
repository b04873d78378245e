package com.jaltanor.android.controller.fragment.analysis

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.fragment.AnalysisFragment
import com.jaltanor.android.support.AppDriver
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** What the tests of the analysis tab touch and read on the main screen. */
internal object AnalysisScreen {

    /** Taps the bottom navigation's analysis item of [main]; returns the tab's fragment. */
    fun open(main: Activity): AnalysisFragment {
        main.findViewById<View>(R.id.navigation_fx).performClick()
        AppDriver.settle()
        return (main as FragmentActivity).supportFragmentManager.fragments.first { it is AnalysisFragment } as AnalysisFragment
    }

    inline fun <reified T : Fragment> AnalysisFragment.page(): T = childFragmentManager.fragments.first { it is T } as T

    /** Taps tab [index] of the analysis tab's own tab strip. */
    fun AnalysisFragment.selectTab(index: Int) {
        tab(requireView().findViewById(R.id.tabLayout), index)
    }

    fun tab(tabs: TabLayout, index: Int) {
        tabs.getTabAt(index)!!.view.performClick()
        AppDriver.settle(100)
    }

    /** Lets [ms] of the device's time pass (timers, delayed posts, animations). */
    fun passTime(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** The row at [position], scrolled into view as the user would. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        passTime(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0

    /** The texts of every row of [list], scrolling through it. */
    fun rows(list: RecyclerView): List<List<String>> = (0 until count(list)).map { texts(row(list, it)) }
}
