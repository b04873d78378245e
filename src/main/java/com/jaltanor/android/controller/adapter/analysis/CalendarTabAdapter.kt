/*
 * Supplies a pager with four calendar content pages and keeps a reference to whichever page is
 * currently shown, so callers can reach it through currentFragment.
 */
package com.jaltanor.android.controller.adapter.analysis

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.jaltanor.android.controller.fragment.analysis.AnalysisCalendarContentFragment

class CalendarTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * The four pages are created once with the adapter, and getItem hands back these same
     * instances every time.
     */
    private val fragments = listOf(AnalysisCalendarContentFragment(), AnalysisCalendarContentFragment(), AnalysisCalendarContentFragment(), AnalysisCalendarContentFragment())

    var currentFragment: AnalysisCalendarContentFragment? = null

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // Updated whenever the pager sets its primary page. It is null before that happens and
        // whenever the page object is not a calendar content fragment.
        currentFragment = if (obj is AnalysisCalendarContentFragment) obj else null
        super.setPrimaryItem(container, position, obj)
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
