/*
 * Feeds a ViewPager with pre-built fragments and tab titles that are paired by index, and only the
 * visible page's fragment is resumed.
 */
package com.jaltanor.android.controller.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jaltanor.android.controller.fragment.BaseFragment
import java.util.ArrayList

/**
 * A null fm throws at construction, and the title list must be at least as long as the fragment
 * list for getPageTitle to succeed.
 */
class TabPagerAdapter(fm: FragmentManager?, fragmentList: ArrayList<BaseFragment>, fragmentTitleList: ArrayList<String>) :
    FragmentPagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var fragmentList: ArrayList<BaseFragment>? = fragmentList
    private var fragmentTitleList: ArrayList<String>? = fragmentTitleList
    var lastPosition: Int = 0
    override fun getItem(position: Int): Fragment {
        return fragmentList!![position]
    }

    override fun getCount(): Int {
        return fragmentList?.size ?: 0
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragmentTitleList?.get(position)
    }

}
