/*
 * Lets the user edit and reorder the product symbols shown in a home-page chart area, and sends
 * that list to the server. onCreate builds the starting list from the account's comma-separated
 * client_apps_products, or from homepage module "0" when that is empty, and keeps only symbols
 * marked active in the cached symbol details. The list goes to a drag-reorderable RecyclerView
 * adapter. The companion object holds the list, the refresh flag, the selected tab and the live
 * instance, so other screens and callbacks can read or change them. Back presses, and onStart when
 * pendingRefresh is set, go through syncClientAppsProducts, whose reply ClientAppsProductsCallback
 * handles.
 */
package com.jaltanor.android.ui.home

import viewbinding.AreaChartEditorBinding
import dialog.LoadingDialogHolder
import base.BaseActivity
import chart.AreaChartEditorAdapter
import chart.ClickListener
import chart.ClientAppsProductsCallback
import chart.DragCallbackConfig
import analytics.AnalyticsTracker
import events.EventParams
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.base.CustomLinearLayoutManager
import com.jaltanor.android.ui.widget.LoadingView
import com.umeng.analytics.MobclickAgent
import json.JsonParser
import prefs.AppPrefs
import api.ApiClient
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AreaChartEditorActivity : BaseActivity() {

    private lateinit var binding: AreaChartEditorBinding
    private var adapter: AreaChartEditorAdapter? = null

    /**
     * Does not call super, so back does not close the screen here; it starts a sync with skipCheck
     * = true and leaves the rest to the callback.
     */
    override fun onBackPressed() {
        syncClientAppsProducts(this, skipCheck = true)
    }
    /**
     * Symbols left out of the upload; whether it is empty also sets the confirm button style in
     * onEvent.
     */
    val addedSymbols = ArrayList<String>()

    companion object {
        // Read and cleared in onStart; when set, the next onStart resyncs with needRefresh = true.
        var pendingRefresh = false
        // Set in onCreate and cleared in onDestroy only if it still points to this screen.
        var instance: AreaChartEditorActivity? = null
        // Reset to 0 in onCreate; AreaChartEditorAddActivity opens its pager on this page.
        var selectedTab = 0
        // The list the adapter shows, rebuilt in onCreate and reassigned to the adapter in
        // onStart.
        var productSymbols = ArrayList<String>()
        fun syncClientAppsProducts(context: AreaChartEditorActivity, skipCheck: Boolean = false, needRefresh: Boolean = false, fromDrag: Boolean = false) {
            // Dismisses any loading view already in the shared holder before replacing it, so the
            // old one is not left on screen.
            LoadingDialogHolder.get().dialog?.dismiss()
            LoadingDialogHolder.get().dialog = LoadingView(context)
            LoadingDialogHolder.get().dialog?.show()
            // Only symbols not yet added are sent to the server
            val addedList = ArrayList<String>()
            productSymbols.forEach {
                if (!context.addedSymbols.contains(it))
                    addedList.add(it)
            }
            // Example: productSymbols [A, B, C] with addedSymbols [B] gives "A,C"; an empty result
            // sends an empty string.
            val joinedSymbols = addedList.joinToString(",")
            val request = JsonModel.ReqClientAppsProducts(symbols = joinedSymbols)
            val call = ApiClient.getApiService().clientAppsProducts(
                ApiClient.toRequestBody(request)
            )
            // The request runs asynchronously, and the three flags go unchanged to the callback
            // that handles the reply.
            call.enqueue(ClientAppsProductsCallback(skipCheck, context, needRefresh, fromDrag))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new screen starts with no pending refresh and the first tab selected.
        instance = this
        pendingRefresh = false
        selectedTab = 0

        binding = AreaChartEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.toolbar, getString(R.string.chart_customization))
        applyToolbarStyle(binding.toolbar, statusBar = true, lightStatusBar = false)

        val defaultSymbols = ArrayList<String>()
        val clientAppsProducts = App.clientAccountInfo?.client_apps_products
        // Both a null and an empty string fall back to the homepage module's symbols, so split
        // never sees an empty value.
        if (clientAppsProducts.isNullOrEmpty()) {
            defaultSymbols.addAll(
                App.pageStructure?.client?.homepage?.get("0")?.app_page_module_parameter?.symbol?.values?.toList()
                    ?: ArrayList()
            )
        } else {
            val products = App.clientAccountInfo?.client_apps_products
            defaultSymbols.addAll(products?.split(",") ?: ArrayList())
        }
        // Symbol details JSON is stored under preference key 3
        val allSymbols = ArrayList<String>()
        val symbolDetailsJson = AppPrefs.getString(3, null)
        if (!symbolDetailsJson.isNullOrEmpty()) {
            JsonParser().fromJson(JsonModel.ResSymbolDetails::class.java, symbolDetailsJson)?.category_list?.forEach{
                it.value.symbols?.forEach { symMap ->
                    symMap.value?.let {
                        // Only symbols with a code and status 1 count as available.
                        if (it.symbol_code != null && it.symbol_status?.toInt() == 1) allSymbols.add(it.symbol_code!!)
                    }
                }
            }
        }
        productSymbols = ArrayList()
        // Keeps the saved order but drops unavailable symbols: defaults [A, B, C] with available
        // [C, A] give [A, C]. With no cached details, the list ends up empty.
        defaultSymbols.forEach {
            if (allSymbols.contains(it)) productSymbols.add(it)
        }
        adapter = AreaChartEditorAdapter()
        adapter?.symbols = productSymbols
        adapter?.symbolNames = mutableMapOf()
        adapter?.symbolNames = mutableMapOf()
        val symbolNamesJson = AppPrefs.getString(3, null)
        if (!symbolNamesJson.isNullOrEmpty()) {
            JsonParser().fromJson(JsonModel.ResSymbolDetails::class.java, symbolNamesJson)?.category_list?.forEach{
                it.value.symbols?.forEach { key ->
                    key.value?.let { value ->
                        if (value.symbol_code != null) {
                            // The name map covers every symbol with a code, inactive ones
                            // included, and a missing name becomes "".
                            if (adapter != null) adapter?.symbolNames!![value.symbol_code!!] = value.symbol_name ?: ""
                        }
                    }
                }
            }
        }
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = CustomLinearLayoutManager(this)
        binding.recyclerView.itemAnimator = null
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.setItemViewCacheSize(20)

        // Attaches drag handling from DragCallbackConfig to the list so rows can be reordered.
        ItemTouchHelper(
            DragCallbackConfig()
        ).apply {
            attachToRecyclerView(binding.recyclerView)
        }

        // The container and the confirm button each get a ClickListener, told apart by the second
        // argument, 0 and 1.
        com.bumptech.glide.d_2.m(binding.container, ClickListener(this, 0))
        binding.footer.confirmButton.text = getString(R.string.apply)
        // Starts in the same style onEvent uses when addedSymbols is empty.
        binding.footer.confirmButton.background = ContextCompat.getDrawable(this, R.drawable.shape_theme_rounded_up)
        com.bumptech.glide.d_2.m(binding.footer.confirmButton, ClickListener(this, 1))
        binding.footer.secondaryButton.visibility = View.GONE
    }

    /**
     * Main-thread EventBus handler; any string other than "onFieldUpdate" is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(event: String) {
        when (event) {
            "onFieldUpdate" -> {
                if (addedSymbols.isEmpty()) {
                    binding.footer.confirmButton.background = ContextCompat.getDrawable(this, R.drawable.shape_theme_rounded_up)
                } else {
                    binding.footer.confirmButton.background = ContextCompat.getDrawable(this, R.drawable.shape_theme_rounded_corners)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs the page only when it changes: it ends the previous page's Umeng session, if there
        // is one, then records the screen view and starts this one.
        if (App.currentPage != "quote_vertical_edit") {
            if (App.currentPage?.isNotEmpty() == true) MobclickAgent.onPageEnd(App.currentPage)
            App.currentPage = "quote_vertical_edit"
            AnalyticsTracker.get().logEvent(EventParams.build("screen_name", "quote_vertical_edit", "screen_class", "quote_vertical_edit"), "screen_view")
            MobclickAgent.onPageStart("quote_vertical_edit")
        }
        if (pendingRefresh) {
            // Cleared before the request, so a later onStart does not send the list again.
            pendingRefresh = false
            syncClientAppsProducts(this, needRefresh = true)
        } else {
            // Rebinds the adapter to the current shared list and redraws it.
            adapter?.let {
                it.symbols = productSymbols
                it.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
