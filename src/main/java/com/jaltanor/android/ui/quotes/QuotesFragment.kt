/*
 * Builds the two-row tab screen for the "market_analysis" page. Top tabs come from the client tree
 * of App.appStructure when a login token exists, and from the guest tree otherwise. onCreateView
 * records the page view and fills the top row. It then takes selectedTypeKey, tandc, event and
 * eventParams from the entries named by MainActivity.directToPage, or from entry "0", and calls
 * populateTabs. populateTabs rebuilds the sub row from stored symbol details or from
 * subLevelItems, then calls replaceTabContent. The directToPage indices are set to null once
 * applied, so later rebuilds fall back to index 0.
 */
package com.jaltanor.android.ui.quotes

import databinding.AreaChartEditorAddBinding
import compat.ContextCompatHelper
import click.ItemClickListener
import base.BaseFragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import listener.SubTabSelectedListener
import listener.TabSelectedListener
import listener.TabTouchListener
import com.bumptech.glide.d_2
import com.google.android.material.tabs.TabLayout
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import com.umeng.analytics.MobclickAgent
import json.JsonUtil
import storage.AppPrefs
import analytics.AnalyticsTracker
import events.EventParams

class QuotesFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; populateTabs reads it, so it must not run before onCreateView.
     */
    lateinit var binding: AreaChartEditorAddBinding
    /**
     * Keyed by string indices such as "0" and "1", which the code matches against directToPage
     * indices turned into strings.
     */
    var topLevelItems: LinkedHashMap<String, JsonModel.AppStructureItem>? = null
    /**
     * Children of the chosen top entry; null makes populateTabs hide the sub row.
     */
    var subLevelItems: LinkedHashMap<String, JsonModel.AppStructureItem>? = null
    /**
     * Running counters that give each touchable tab view its own index for TabTouchListener; the
     * last argument is 0 for the top row and 1 for the sub row.
     */
    var topTouchIndex: Int = 0
    var subTouchIndex: Int = 0
    /**
     * These four values are passed unchanged to replaceTabContent.
     */
    var selectedTypeKey = ""
    var tandc = ""
    var event = ""
    var eventParams = Bundle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Page tracking runs only when arriving from another page, and the previous Umeng page is
        // ended before this one starts.
        if (App.currentPage != "market_analysis") {
            if (!App.currentPage.isNullOrEmpty()) {
             MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "market_analysis"

            AnalyticsTracker.getInstance().logEvent(EventParams.create("screen_name", "market_analysis",
                    "screen_class", "market_analysis"), "screen_view")

            MobclickAgent.onPageStart("market_analysis")
        }

        val rootView = inflater.inflate(R.layout.fragment_quotes, container, false)
        val rootLayout = rootView as LinearLayout

        // Each lookup fails fast with a NullPointerException naming the missing resource.
        val rootContainer = rootLayout.findViewById<FrameLayout>(R.id.quotes)?: throw NullPointerException("Missing required view with ID: ".plus(rootLayout.resources.getResourceName(R.id.quotes)))
        val back = rootLayout.findViewById<AppCompatImageView>(R.id.back)?: throw NullPointerException("Missing required view with ID: ".plus(rootLayout.resources.getResourceName(R.id.back)))
        val _tabs = rootLayout.findViewById<TabLayout>(R.id.tabs)?: throw NullPointerException("Missing required view with ID: ".plus(rootLayout.resources.getResourceName(R.id.tabs)))
        val sub_tabs = rootLayout.findViewById<TabLayout>(R.id.sub_tabs)?: throw NullPointerException("Missing required view with ID: ".plus(rootLayout.resources.getResourceName(R.id.sub_tabs)))

        binding = AreaChartEditorAddBinding(rootLayout, back, _tabs, sub_tabs, 14)

        val userToken = AppPrefs.getLoginToken(null, 3, false)

        // Stays null if the structure, the tree or the key is absent, and then no top tabs are
        // added.
        topLevelItems = if (!userToken.isNullOrEmpty()) App.appStructure?.client?.get("3")?.children else App.appStructure?.guest?.get("3")?.children

        d_2.m(binding.back, ItemClickListener(this, 8))

        binding.tabs.h()

        topLevelItems?.let {
            for (item in it) {
                val id = item.key
                val tab = binding.tabs.newTab()
                tab.view.isLongClickable = false
                tab.tag=item.value.type_key ?: ""
                // The tab matching levelTwoIndex gets larger green text, or tab "0" when there is
                // no target. For example, levelTwoIndex 2 highlights key "2" and the other tabs
                // use 14f in black_light.
                if (id == (MainActivity.directToPage?.levelTwoIndex?:0).toString()) {
                    tab.setCustomView( d_2.n( tab, requireContext(), item.value.name?:"", 24f, ContextCompatHelper.getColor(requireContext(), R.color.green_meidum), null, null))
                } else {
                    tab.setCustomView( d_2.n( tab, requireContext(), item.value.name?:"", 14f, ContextCompatHelper.getColor(requireContext(), R.color.black_light), null, null))
                }
                binding.tabs.addTab(tab)
            }
        }

        // Click handling is turned off, so touches reach TabTouchListener with an index that grows
        // by one per view.
        for (view in binding.tabs.touchables) {
            view.isClickable = false
            view.setOnTouchListener(TabTouchListener(this, binding.tabs, topTouchIndex, 0))
            topTouchIndex++
        }

        // Uses the same entry as the highlighted top tab.
        subLevelItems = topLevelItems?.get((MainActivity.directToPage?.levelTwoIndex ?: 0).toString())?.children

        // Without a target page the first entries are used
        if (MainActivity.directToPage?.levelTwoIndex == null && MainActivity.directToPage?.levelThreeIndex == null) {
            // The top entry "0" wins, and sub entry "0" is used only when the top value is null.
            selectedTypeKey =topLevelItems?.get("0")?.type_key ?: (subLevelItems?.get("0")?.type_key?:"")
            tandc = topLevelItems?.get("0")?.tandc?: (subLevelItems?.get("0")?.tandc?:"")
            event = topLevelItems?.get("0")?.event?: (subLevelItems?.get("0")?.event?:"")

            eventParams = Bundle()
            // This local shadows the field event; the params come only from the top entry, never
            // from the sub entry.
            val event = (topLevelItems?.get("0")?.event_params)
            event?.let {
                for (params in it) {
                    this.eventParams.putString(params.key, params.value)
                }
            }
        } else {
            // For example, with levelTwoIndex 1 and levelThreeIndex 2, a null type_key on top
            // entry "1" falls back to sub entry "2". A null index counts as 0.
            selectedTypeKey =topLevelItems?.get((MainActivity.directToPage?.levelTwoIndex ?: 0).toString())?.type_key ?: (subLevelItems?.get((MainActivity.directToPage?.levelThreeIndex ?: 0).toString())?.type_key?:"")
            tandc = topLevelItems?.get((MainActivity.directToPage?.levelTwoIndex ?: 0).toString())?.tandc ?: (subLevelItems?.get((MainActivity.directToPage?.levelThreeIndex ?: 0).toString())?.tandc?:"")
            event = topLevelItems?.get((MainActivity.directToPage?.levelTwoIndex ?: 0).toString())?.event ?: (subLevelItems?.get((MainActivity.directToPage?.levelThreeIndex ?: 0).toString())?.event?:"")
            eventParams = Bundle()
            val event = (topLevelItems?.get((MainActivity.directToPage?.levelTwoIndex ?: 0).toString())?.event_params)
            event?.let {
                for (params in it) {
                    this.eventParams.putString(params.key, params.value)
                }
            }

        }
        // Needs the four fields above to be set first.
        populateTabs()

        // Added after the tabs exist, so the selection that addTab makes on the first tab does not
        // reach this listener.
        binding.tabs.addOnTabSelectedListener(TabSelectedListener(this))

        val handler = Handler(Looper.getMainLooper())
        // Posted so the selection runs after view creation. If populateTabs already cleared
        // levelTwoIndex, this does nothing.
        handler.post(Runnable {
            MainActivity.directToPage?.levelTwoIndex?.let { _tabs.getTabAt(it)?.select() }
            MainActivity.directToPage?.levelTwoIndex = null
        })

        return binding.root
    }

    fun populateTabs() {
        binding.subTabs.m()
        binding.subTabs.h()

        // For "quotes" the sub row comes from the stored symbol details JSON, not from
        // subLevelItems, and event is reset from top entry "0".
        if(selectedTypeKey=="quotes"){
            binding.subTabs.setVisibility(View.VISIBLE)

            event =  (topLevelItems?.get("0")?.event?:"")
            eventParams = Bundle()
            val param = (topLevelItems?.get("0")?.event_params)
            param?.let {
                for (params in it) {
                    this.eventParams.putString(params.key, params.value)
                }
            }

            val symbolDetails = AppPrefs.getSymbolDetails(3, null)
            if(symbolDetails.isNullOrEmpty()){
                // With no stored details, this return skips the touch listeners, the pending
                // selections, replaceTabContent and SubTabSelectedListener.
                return
            }
            val resSymbolDetails = JsonUtil<JsonModel.ResSymbolDetails>().parse(JsonModel.ResSymbolDetails::class.java,symbolDetails)
            if(resSymbolDetails!=null)
            resSymbolDetails.category_list?.let { it ->
                for ((key, value) in it) {
                    // A key that is not a number throws NumberFormatException here.
                    val id = key.toInt()
                    val tab = binding.subTabs.newTab()
                    tab.view.isLongClickable = false
                    tab.setCustomView(d_2.n(tab, requireContext(), value.category_name?:"", 14f, ContextCompatHelper.getColor(requireContext(), if (id == (MainActivity.directToPage?.levelThreeIndex?:0)) R.color.green_meidum else R.color.black_light), null, null))
                    binding.subTabs.addTab(tab)
                }
            }
        } else {
            // Without children the sub row is hidden and content index 0 is shown. The early
            // return means no SubTabSelectedListener is added.
            if (subLevelItems == null) {
                binding.subTabs.setVisibility(View.GONE)
                if(MainActivity.directToPage?.levelTwoIndex!=null){
                    binding.tabs.getTabAt(MainActivity.directToPage?.levelTwoIndex?:0)?.select()
                    MainActivity.directToPage?.levelTwoIndex = null
                }
                replaceTabContent(childFragmentManager, selectedTypeKey,0,tandc, event, eventParams)
                return
            } else {
                binding.subTabs.setVisibility(View.VISIBLE)
                subLevelItems?.let {
                    for (item in it) {
                        val id = item.key
                        val tab = binding.subTabs.newTab()
                        tab.view.isLongClickable = false
                        tab.tag=(item.value.type_key?:"")
                        tab.setCustomView( d_2.n( tab, requireContext(), item.value.name?:"", 14f, ContextCompatHelper.getColor(requireContext(), if (id == (MainActivity.directToPage?.levelThreeIndex?:0).toString()) R.color.green_meidum else R.color.black_light), null, null))
                        binding.subTabs.addTab(tab)
                    }
                }
            }
        }

        // Same touch wiring as the top row, using the sub-row index.
        for (view in binding.subTabs.touchables) {
            view.isClickable=false
            view.setOnTouchListener(TabTouchListener(this, binding.subTabs, subTouchIndex,1))
            subTouchIndex++
        }

        // Applies and consumes a pending top-tab target.
        if(MainActivity.directToPage?.levelTwoIndex!=null){
            binding.tabs.getTabAt(MainActivity.directToPage?.levelTwoIndex?:0)?.select()
            MainActivity.directToPage?.levelTwoIndex = null
        }

        // The pending sub index both selects the tab and picks the content. It is then cleared, so
        // later rebuilds show index 0.
        if(MainActivity.directToPage?.levelThreeIndex!=null){
            binding.subTabs.getTabAt(MainActivity.directToPage?.levelThreeIndex?:0)?.select()
            replaceTabContent(childFragmentManager, selectedTypeKey,(MainActivity.directToPage?.levelThreeIndex?:0),tandc, event, eventParams)
            MainActivity.directToPage?.levelThreeIndex = null
        } else {
            replaceTabContent(childFragmentManager, selectedTypeKey,0,tandc, event, eventParams)
        }

        // Registered after the programmatic selection above, so that selection does not trigger
        // it.
        binding.subTabs.addOnTabSelectedListener(SubTabSelectedListener(this))
    }

    override fun onStart() {
        super.onStart()
        // Stores the color in App.statusBarColor and applies it to MainActivity's window when an
        // instance exists.
        val windowBackgroundColor = requireContext().getColor(R.color.white_lighter_1)
        App.statusBarColor=windowBackgroundColor

            val window = MainActivity.instance?.window
            window?.statusBarColor = App.statusBarColor ?: requireContext().getColor(android.R.color.white)
    }

    override fun onStop() {
        super.onStop()
        // Only the stored value is reset to white; the window's status bar color is left as it is.
        val windowBackgroundColor = requireContext().getColor(android.R.color.white)
        App.statusBarColor=windowBackgroundColor
    }
}
