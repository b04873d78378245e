/*
 * Shows one symbol's candlestick chart, its live quote figures and the trading rules attached to
 * it. loadSymbolDetails rebuilds the symbol lookup from cached JSON and sends a bar-history
 * request. applyBarData merges either a history batch, which in turn requests newer bars, or a
 * newer-bar batch; only strictly newer candles are appended. It draws the series once both batches
 * and the series object exist, then sets chartReady. After that, onEvent turns each quote push
 * into an update of the current bar or the start of a new one. All of these paths share the
 * mutable fields, so loadSymbolDetails resets them before each new request.
 */
package com.jaltanor.android.ui.quotes

import C4.BarHistoryCallback
import H.ContextCompatHelper
import R4.SymbolDetailBinding
import S4.ItemClickListener
import U4.BaseActivity
import V4.LoginButtonClickListener
import V4.ViewClickListener
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import c5.LatestBarCallback
import c5.TabSelectedListener
import com.bumptech.glide.ViewUtils
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.main.MainActivity
import com.jaltanor.android.utils.api.APIService
import com.tradingview.lightweightcharts.api.chart.models.color.toIntColor
import com.tradingview.lightweightcharts.api.interfaces.SeriesApi
import com.tradingview.lightweightcharts.api.options.models.CandlestickSeriesOptions
import com.tradingview.lightweightcharts.api.series.models.CandlestickData
import com.tradingview.lightweightcharts.api.series.models.PriceFormat
import com.tradingview.lightweightcharts.api.series.models.Time
import com.umeng.analytics.MobclickAgent
import d4.JsonParser
import i5.AppPrefs
import i5.AppUtils
import j5.ApiClient
import j5.RetrofitFactory
import N3.AnalyticsTracker
import x1.EventParams
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Calendar

class SymbolDetailActivity : BaseActivity() {

    companion object {
        /**
         * Merges one batch of bars into activity.candles and, once both the history and the newer
         * bars are in, redraws the whole series. Either batch may be null; each non-null one is
         * merged in turn.
         */
        @JvmStatic
        fun applyBarData(
            activity: SymbolDetailActivity,
            symbolCode: String,
            timeframe: String,
            historyBars: LinkedHashMap<Int, LinkedHashMap<Int, String?>>? = null,
            latestBars: ArrayList<JsonModel.LatestBarItem>? = null,
        ) {
            // Drops the batch if the user switched symbol or timeframe while the request was in
            // flight, so stale bars never land in the current chart.
            if (activity.symbolCode != symbolCode || activity.timeframe != timeframe) return

            historyBars?.let { map ->
                for ((index, bar) in map) {
                    // Each bar map holds the epoch-second bar time at key 0 and open, high, low
                    // and close at keys 1 to 4.
                    val datetime = bar[0]
                    if (!datetime.isNullOrEmpty()) {
                        val datetimeValue = datetime.toLong()
                        // Only bars strictly newer than the last kept one are added, which keeps
                        // candles in ascending time order; for example, with lastBarTime 120, bars
                        // at 60 and 120 are skipped and one at 180 is added.
                        if (datetimeValue > activity.lastBarTime) {
                            activity.lastBarTime = datetimeValue
                            activity.candles.add(
                                CandlestickData(
                                    Time.Utc(datetimeValue),
                                    bar[1]?.toFloatOrNull() ?: continue,
                                    bar[2]?.toFloatOrNull() ?: continue,
                                    bar[3]?.toFloatOrNull() ?: continue,
                                    bar[4]?.toFloatOrNull() ?: continue
                                )
                            )
                        }
                        // Fires when index is at least size - 1, so with keys 0 to size-1 it fires
                        // once, on the final bar; the request asks for bars after the newest kept
                        // time.
                        if (index >= map.size - 1) {
                            RetrofitFactory.buildRetrofit(30, null)
                                .create(APIService::class.java)
                                .getLatestBar(
                                    activity.timeframe,
                                    activity.symbolCode,
                                    activity.lastBarTime.toString()
                                )
                                .enqueue(LatestBarCallback(activity))
                        }
                        // Set by any bar with a non-empty time, so an empty history map leaves it
                        // false and that response never leads to a draw.
                        activity.historyLoaded = true
                    }
                }
            }

            // Newer bars since the last kept time, merged with the same strictly-newer rule as the
            // history.
            latestBars?.let { barList ->
                activity.latestBarLoaded = true
                for (item in barList) {
                    if (item.datetime.isNotEmpty()) {
                        val datetimeValue = item.datetime.toLong()
                        if (datetimeValue > activity.lastBarTime) {
                            activity.lastBarTime = datetimeValue
                            activity.candles.add(
                                CandlestickData(
                                    Time.Utc(datetimeValue),
                                    item.open.toFloatOrNull() ?: continue,
                                    item.high.toFloatOrNull() ?: continue,
                                    item.low.toFloatOrNull() ?: continue,
                                    item.close.toFloatOrNull() ?: continue
                                )
                            )
                        }
                        // Also set above, so an empty list still counts as arrived.
                        activity.latestBarLoaded = true
                    }
                }
            }

            // Drawing waits for both batches and for the series object, so whichever of the two
            // responses arrives last is the one that triggers it.
            if (activity.chartSeries != null && activity.historyLoaded && activity.latestBarLoaded) {
                // Seeds the in-progress bar from the newest candle so live ticks in onEvent extend
                // it; this expects candles to hold at least one entry.
                activity.openPrice = activity.candles.last().open
                activity.highPrice = activity.candles.last().high
                activity.lowPrice = activity.candles.last().low
                // Clears the series and replays every candle oldest first, since update only
                // accepts times at or after the series' last bar.
                activity.chartSeries?.setData(ArrayList())
                for (candle in activity.candles) {
                    activity.chartSeries?.update(candle)
                }
                // Digits default to 0 when the symbol has no quote entry, which gives whole-number
                // prices with a minimum move of 1.
                val digits = App.symbolPrice?.price_list?.get(activity.symbolCode)?.digits ?: 0
                // Smallest price step for the symbol's digits, e.g. "0.001" for 3 digits
                var pricePrecision = if (digits > 0) "0." else ""
                // For 0 digits this gives "1", for 1 digit "0.1". Five digits gives
                // "0.00001".
                for (i in 0..<(digits - 1)) pricePrecision += "0"
                pricePrecision += "1"
                // Applies the precision and minimum move so that axis labels and price steps match
                // the symbol's digits.
                activity.chartSeries?.applyOptions(
                    CandlestickSeriesOptions(
                        priceFormat = PriceFormat.priceFormatBuiltIn(
                            PriceFormat.Type.PRICE,
                            precision = digits,
                            minMove = pricePrecision.toFloatOrNull() ?: 0.00001f
                        )
                    )
                )
                // Jumps to the newest bar and resets the zoom so the freshly loaded range is in
                // view.
                activity.binding.chart.api.timeScale.scrollToRealTime()
                activity.binding.chart.api.timeScale.resetTimeScale()
                // Opens the gate for live tick updates in onEvent; the chart container itself
                // stays hidden until the first such tick.
                activity.chartReady = true
            }
        }
    }

    /**
     * Resets chart state, rebuilds the symbol lookup maps and starts a fresh bar-history request
     * for the current symbol and timeframe. It runs from onCreate and again from onEvent, so it
     * must clear anything a previous load left behind.
     */
    fun loadSymbolDetails() {
        // Clearing chartReady first stops onEvent from pushing ticks into a chart whose candles
        // are being rebuilt; lastBarTime 0 lets every history bar pass the newer-than check.
        chartReady = false
        lastBarTime = 0
        candles = ArrayList()

        // Replaced rather than cleared, so the maps are rebuilt wholesale from the cached JSON on
        // each call.
        categories = LinkedHashMap()
        symbolNames = LinkedHashMap()
        symbolItems = LinkedHashMap()
        // Cached symbol-details JSON; when it is missing or empty, the maps stay empty and
        // symbolCode keeps its previous value.
        val symbolDetailsJson = AppPrefs.get()
        if (!symbolDetailsJson.isNullOrEmpty()) {
            val resSymbolDetails =
                JsonParser().fromJson(JsonModel.ResSymbolDetails::class.java, symbolDetailsJson)
            // Each category becomes an ordered list of its symbol codes, while names and items are
            // indexed by code; entries without a code are skipped and a missing name becomes an
            // empty string.
            resSymbolDetails?.category_list?.let { categories ->
                for ((key, value) in categories) {
                    val symbolCodes = ArrayList<String>()
                    value.symbols?.let { symbols ->
                        for (symbol in symbols) {
                            val symbolCode = symbol.value?.symbol_code
                            if (symbolCode != null) {
                                symbolCodes.add(symbolCode)
                                symbolNames[symbolCode] = symbol.value?.symbol_name ?: ""
                                symbolItems?.put(symbolCode, symbol.value)
                            }
                        }
                    }
                    this.categories[key] = symbolCodes
                }
            }
            // The symbol comes from the launching intent's "id" extra, defaulting to an empty
            // string.
            symbolCode = extras().getString("id", "")
            setToolbarTitle(binding.toolbar, symbolNames.getOrDefault(symbolCode, ""))
        }

        // Uses whatever symbolCode is current, which is the previous one if the cached JSON was
        // absent.
        val symbolItem = symbolItems?.get(symbolCode)
        // Only symbols with status 1 that also have a live quote get a chart; every other case
        // falls through to the error view below.
        if (symbolItem != null && symbolItem.symbol_status == 1) {
            val quote = App.symbolPrice?.price_list?.get(symbolCode)
            if (quote != null) {
                // Loading state: the spinner is shown, the chart is hidden but still laid out, the
                // error is hidden and a veil placeholder covers the content.
                binding.loadingView.visibility = View.VISIBLE
                binding.chartContainer.visibility = View.INVISIBLE
                binding.errorView.visibility = View.GONE
                binding.veil.veil()

                // Both flags are reset so that applyBarData draws only after this request's
                // history and newer bars have both arrived.
                historyLoaded = false
                latestBarLoaded = false

                if (symbolCode.isNotEmpty() && timeframe.isNotEmpty()) {
                    val token = App.token
                    val userId = App.userId
                    // The history request is sent only with a stored token and user id; otherwise
                    // a network error is shown and the loading view stays up.
                    if (token != null && userId != null) {
                        ApiClient.getService()
                            .getBarHistory(symbolCode, timeframe)
                            .enqueue(BarHistoryCallback(this, 24))
                    } else {
                        AppUtils.showNetworkError()
                    }
                }
                // Returns so that the error view below is not shown while data is loading.
                return
            }
        }
        // Error state for an unknown, inactive or unquoted symbol, with the veil lifted.
        binding.loadingView.visibility = View.GONE
        binding.errorView.visibility = View.VISIBLE
        binding.veil.unVeil()
    }

    /**
     * Symbol code to display name, used for the toolbar title.
     */
    var symbolNames: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Symbol code to its full item; null until loadSymbolDetails first runs.
     */
    var symbolItems: LinkedHashMap<String, JsonModel.SymbolItem?>? = null

    /**
     * Index of the chosen trade-rule tab, used to pick the matching entries from tradeRules,
     * tradeRemarks, fileNames and fileUrls.
     */
    var selectedTab: Int = 0

    /**
     * Set once a history batch with at least one timed bar has been merged.
     */
    var historyLoaded: Boolean = false

    /**
     * Set as soon as any newer-bar batch arrives, even an empty one.
     */
    var latestBarLoaded: Boolean = false

    /**
     * Null until assigned; applyBarData does not draw while it is null, and onEvent's chart
     * updates are skipped through the safe calls.
     */
    var chartSeries: SeriesApi? = null

    /**
     * True only after a full draw in applyBarData; onEvent ignores chart ticks while it is false.
     */
    var chartReady: Boolean = false

    /**
     * One of m1, m5, m30, d1 or w1 for onEvent's bucketing; any other value makes onEvent return
     * before updating the chart.
     */
    var timeframe: String = "m1"

    /**
     * File names, and below them URLs, per trade-rule tab at the same index as tradeRules; an
     * empty string means no file.
     */
    var fileNames: ArrayList<String> = ArrayList()

    var fileUrls: ArrayList<String> = ArrayList()

    var symbolCode: String = ""

    /**
     * Epoch seconds of the newest bar start seen; only later times add a candle, and live ticks
     * for an earlier time are ignored.
     */
    var lastBarTime: Long = 0

    /**
     * Open, high and low of the bar currently being built from live ticks; the close is always the
     * latest bid.
     */
    var openPrice: Float = 0f

    var highPrice: Float = 0f

    var lowPrice: Float = 0f

    /**
     * Every bar in chart order, ascending in time; live ticks append one entry each, so the same
     * time can repeat.
     */
    var candles: ArrayList<CandlestickData> = ArrayList()

    /**
     * Category key to the ordered symbol codes in that category.
     */
    var categories: LinkedHashMap<Int, ArrayList<String>> = LinkedHashMap()

    /**
     * One rule table per trade-rule tab; in each row, key 0 holds the title and key 1 the value.
     */
    var tradeRules: ArrayList<LinkedHashMap<Int, java.util.LinkedHashMap<Int, String>>?> =
        ArrayList()

    /**
     * One remark map per trade-rule tab, whose values are shown as risk-warning lines.
     */
    var tradeRemarks: ArrayList<LinkedHashMap<Int, String>?> =
        ArrayList()

    lateinit var binding: SymbolDetailBinding

    /**
     * Rebuilds the rule rows, the remarks and the download row for selectedTab; an index past the
     * end of a list renders nothing for that part.
     */
    fun renderDetailViews() {
        // Views are removed first so that repeated calls do not stack rows.
        binding.categoryContainer.removeAllViews()
        val rule = tradeRules.getOrNull(selectedTab)
        if (rule != null) {
            for (item in rule) {
                val itemView = View.inflate(this@SymbolDetailActivity, R.layout.item_symbol_detail_property, null)
                val value = itemView.findViewById<TextView?>(R.id.value)
                    ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.value))
                val title = itemView.findViewById<TextView?>(R.id.title)
                    ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.title))
                val dividerBar = itemView.findViewById<View?>(R.id.bar)
                    ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.bar))
                // The divider is hidden on the first row and shown on later ones, so it only
                // separates rows.
                dividerBar.visibility = if (binding.categoryContainer.childCount > 0) View.VISIBLE else View.GONE
                title.text = item.value?.get(0)
                value.text = item.value?.get(1)
                ViewUtils.refreshLayout(value)
                binding.categoryContainer.addView(itemView)
            }
        }
        binding.remarksContainer.removeAllViews()
        val remarks = tradeRemarks.getOrNull(this.selectedTab)
        val remarksDivider = binding.remarksDivider
        // Missing or empty remarks hide both the block and its divider.
        if (remarks.isNullOrEmpty()) {
            remarksDivider.visibility = View.GONE
            binding.remarksContainer.visibility = View.GONE
        } else {
            remarksDivider.visibility = View.VISIBLE
            binding.remarksContainer.visibility = View.VISIBLE
            for (item in remarks) {
                val itemView = View.inflate(this@SymbolDetailActivity, R.layout.item_symbol_detail_remark, null)
                val value = itemView.findViewById<TextView?>(R.id.value)
                    ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.value))
                val title = itemView.findViewById<TextView?>(R.id.title)
                    ?: throw NullPointerException("Missing required view with ID: " + itemView.resources.getResourceName(R.id.title))
                // Only the first remark row carries the risk-warning label; later rows show just
                // their text.
                if (binding.remarksContainer.childCount == 0) {
                    title.visibility = View.VISIBLE
                    title.text = "${getString(R.string.risk_warning)}："
                } else {
                    title.visibility = View.GONE
                }
                value.text = item.value
                ViewUtils.refreshLayout(value)
                binding.remarksContainer.addView(itemView)
            }
        }
        val rowFileName = fileNames.getOrNull(selectedTab)
        val rowFileUrl = fileUrls.getOrNull(selectedTab)
        val downloadRowFile = binding.fileDownloadRow
        // The download row appears only when both the name and the URL are non-empty for this tab.
        if (!rowFileName.isNullOrEmpty() && !rowFileUrl.isNullOrEmpty()) {
            downloadRowFile.visibility = View.VISIBLE
            binding.fileNameText.text = rowFileName
            // The click handler receives the URL of this tab's file.
            ViewUtils.setClickListener(downloadRowFile, LoginButtonClickListener(24, rowFileUrl, this@SymbolDetailActivity))
        } else {
            downloadRowFile.visibility = View.GONE
        }
    }

    /**
     * Builds the chart and both tab rows, loads the symbol, then fills the trade-rule lists from
     * the loaded item.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SymbolDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(binding.toolbar, returnButtonVisibility = true, menu = true)

        binding.chart.api.applyOptions(ViewClickListener(8))
        // Up candles are drawn green and down candles red.
        binding.chart.api.addCandlestickSeries(
            CandlestickSeriesOptions(
                upColor = Color.parseColor("#3AAA35").toIntColor(),
                downColor = Color.parseColor("#E30613").toIntColor()
            ),
            ItemClickListener(this, 9),
        )

        // The tab order is m1, m5, m30, d1, w1; the first tab starts in the primary color to mark
        // it selected, matching timeframe's default of m1.
        val timeframeIntervals =
            listOf(
                getString(R.string.interval_m1),
                getString(R.string.interval_m5),
                getString(R.string.interval_m30),
                getString(R.string.interval_d1),
                getString(R.string.interval_w1)
            )

        val tabLabels: List<String> = timeframeIntervals

        // Custom tab views let the label color mark the selected tab; long clicks are disabled on
        // each tab.
        for (index in tabLabels.indices) {
            val tab = binding.timeframeTabs.newTab()
            tab.view.isLongClickable = false
            tab.customView = ViewUtils.createTabLabel(
                tab,
                this,
                tabLabels[index],
                14f,
                ContextCompatHelper.getColor(
                    this,
                    if (index == 0) {
                        R.color.colorPrimary
                    } else {
                        R.color.primaryText
                    },
                ),
                null,
                null,
            )
            binding.timeframeTabs.addTab(tab)
        }

        // The same listener class serves both tab rows, built with 0 for timeframes and 1 for
        // trade rules.
        binding.timeframeTabs.addOnTabSelectedListener(TabSelectedListener(this, 0))

        binding.tradeRuleTabs.addOnTabSelectedListener(TabSelectedListener(this, 1))

        MainActivity.directToPage = null

        // Must run before the trade-rule setup below, which reads the symbolItems and symbolCode
        // set here.
        loadSymbolDetails()

        // The four lists are appended together for each document, so a tab's index finds its name,
        // URL, rules and remarks at the same position.
        fileNames = ArrayList()
        fileUrls = ArrayList()
        tradeRules = ArrayList()
        tradeRemarks = ArrayList()
        binding.tradeRuleTabs.removeAllTabs()
        val item = symbolItems?.get(symbolCode)
        if (item != null) {
            // A document's tab is added only when its rule table is non-empty.
            if (!item.symbol_trade_rules_1.isNullOrEmpty()) {
                this.fileNames.add(item.symbol_trade_rules_1_filename ?: "")
                this.fileUrls.add(item.symbol_trade_rules_1_file ?: "")
                this.tradeRules.add(item.symbol_trade_rules_1)
                this.tradeRemarks.add(item.symbol_trade_rules_1_remark)
                val tab = binding.tradeRuleTabs.newTab()
                tab.view.isLongClickable = false
                tab.customView = ViewUtils.createTabLabel(
                    tab,
                    this,
                    getString(R.string.file1),
                    14f,
                    ContextCompatHelper.getColor(this, R.color.colorPrimary),
                    null,
                    null
                )
                binding.tradeRuleTabs.addTab(tab)
            }
            // Later tabs use the primary color only if no earlier tab was added; for example, with
            // just documents 2 and 3, document 2's tab is highlighted.
            if (!item.symbol_trade_rules_2.isNullOrEmpty()) {
                this.fileNames.add(item.symbol_trade_rules_2_filename ?: "")
                this.fileUrls.add(item.symbol_trade_rules_2_file ?: "")
                this.tradeRules.add(item.symbol_trade_rules_2)
                this.tradeRemarks.add(item.symbol_trade_rules_2_remark)
                val tab = binding.tradeRuleTabs.newTab()
                tab.view.isLongClickable = false
                tab.customView = ViewUtils.createTabLabel(
                    tab,
                    this,
                    getString(R.string.file2),
                    14f,
                    ContextCompatHelper.getColor(
                        this,
                        if (binding.tradeRuleTabs.tabCount > 0) R.color.primaryText else R.color.colorPrimary
                    ),
                    null,
                    null
                )
                binding.tradeRuleTabs.addTab(tab)
            }
            if (!item.symbol_trade_rules_3.isNullOrEmpty()) {
                this.fileNames.add(item.symbol_trade_rules_3_filename ?: "")
                this.fileUrls.add(item.symbol_trade_rules_3_file ?: "")
                this.tradeRules.add(item.symbol_trade_rules_3)
                this.tradeRemarks.add(item.symbol_trade_rules_3_remark)
                val tab = binding.tradeRuleTabs.newTab()
                tab.view.isLongClickable = false
                tab.customView = ViewUtils.createTabLabel(
                    tab,
                    this,
                    getString(R.string.file3),
                    14f,
                    ContextCompatHelper.getColor(
                        this,
                        if (binding.tradeRuleTabs.tabCount > 0) R.color.primaryText else R.color.colorPrimary
                    ),
                    null,
                    null
                )
                binding.tradeRuleTabs.addTab(tab)
            }
        }
        // Scrolls the rule tabs back to the start after rebuilding them.
        binding.tradeRuleTabs.scrollTo(0, 0)

        // Renders the first tab's details, since selectedTab starts at 0.
        renderDetailViews()
    }

    /**
     * Receives string events on the main thread, so the view updates here need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        when (state) {
            "onQuotesPriceChanged" -> {
                // A pending reload takes priority: the flag is cleared, the chart is rebuilt and
                // this tick is not applied.
                if (App.reloadRequired) {
                    App.reloadRequired = false
                    loadSymbolDetails()
                } else if (chartReady) {
                    val quote = App.symbolPrice?.price_list?.get(symbolCode)
                    if (quote != null) {
                        // A quote without a time cannot be placed in a bar, so it changes nothing.
                        if (!quote.datetime.isNullOrEmpty()) {
                            val barTime: Long
                            val candleTime: Time
                            // Weekly bars start at the Monday on or before the quote's local calendar
                            // date, at 00:00 UTC. For example, a Wednesday quote maps to that
                            // week's Monday.
                            if (timeframe == "w1") {
                                val calendar = Calendar.getInstance()
                                calendar.timeInMillis = quote.datetime.toLong() * 1000
                                val barDate = LocalDate.parse(
                                    DateFormat.format("yyyy-MM-dd", calendar).toString()
                                )
                                barTime =
                                    barDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                                        .atStartOfDay()
                                        .toEpochSecond(
                                            ZoneOffset.UTC
                                        )
                                candleTime = Time.Utc(barTime)
                            } else {
                                // Bar length in seconds for each timeframe.
                                val timeframeSeconds = when (timeframe) {
                                    "m1" -> 60
                                    "m5" -> 300
                                    "m30" -> 1800
                                    "d1" -> 86400
                                    else -> return // Unknown timeframe, early return
                                }
                                // Floors the quote time to its bar start; for m5, a quote at 1000
                                // s gives 1000 / 300 * 300 = 900, and d1 floors to midnight UTC.
                                barTime = quote.datetime.toLong() / timeframeSeconds * timeframeSeconds
                                candleTime = Time.Utc(barTime)
                            }

                            // Quotes for a bar older than the newest one are ignored; an equal
                            // time updates the current bar and a later time starts a new one.
                            if (barTime >= lastBarTime) {
                                binding.changeText.text = "${quote.quote_change}(${quote.quote_change_rate}%)"
                                // A negative change paints bid and change red; a zero, positive or
                                // missing change paints them green.
                                if ((quote.quote_change?.toDouble()
                                        ?: 0.0) < 0.0
                                ) {
                                    binding.bidText.setTextColor(
                                        ContextCompatHelper.getColor(
                                            this@SymbolDetailActivity,
                                            R.color.highlightRed,
                                        ),
                                    )
                                    binding.changeText.setTextColor(
                                        ContextCompatHelper.getColor(
                                            this@SymbolDetailActivity,
                                            R.color.highlightRed,
                                        ),
                                    )
                                } else {
                                    binding.bidText.setTextColor(
                                        ContextCompatHelper.getColor(
                                            this@SymbolDetailActivity,
                                            R.color.highlightGreen,
                                        ),
                                    )
                                    binding.changeText.setTextColor(
                                        ContextCompatHelper.getColor(
                                            this@SymbolDetailActivity,
                                            R.color.highlightGreen,
                                        ),
                                    )
                                }
                                // Prices are formatted with the quote's own digits, defaulting to
                                // 0.
                                binding.bidText.text =
                                    quote.bid?.let {
                                        ViewUtils.formatPrice(quote.digits ?: 0, 2, it)
                                    }
                                binding.openText.text =
                                    getString(R.string.open) +
                                    "：" +
                                    quote.open?.let {
                                        ViewUtils.formatPrice(quote.digits ?: 0, 2, it)
                                    }
                                binding.closeText.text =
                                    getString(R.string.close) +
                                    "：" +
                                    quote.close?.let {
                                        ViewUtils.formatPrice(quote.digits ?: 0, 2, it)
                                    }
                                // New bar: it opens at the previous candle's close, with high and
                                // low starting there too; for example, a previous close of 1.25
                                // gives open, high and low of 1.25 before this bid widens them.
                                if (barTime > lastBarTime) {
                                    lastBarTime = barTime
                                    openPrice = candles.last().close
                                    highPrice = candles.last().close
                                    lowPrice = candles.last().close
                                }
                                // Widens the bar's range with the bid; a bid that is not a number
                                // leaves high, low and the chart unchanged.
                                quote.bid?.toFloatOrNull()?.let {
                                    if (it > highPrice) {
                                        highPrice = it
                                    }
                                }
                                quote.bid?.toFloatOrNull()?.let {
                                    if (it < lowPrice) {
                                        lowPrice = it
                                    }
                                }
                                quote.bid?.toFloatOrNull()?.let {
                                    val candle =
                                        CandlestickData(candleTime, openPrice, highPrice, lowPrice, it)
                                    // Updating at the current bar's time replaces that bar on the
                                    // chart, so repeated ticks reshape one candle.
                                    chartSeries?.update(candle)
                                    candles.add(candle)
                                    // The first applied tick lifts the veil and reveals the chart
                                    // that was hidden during loading.
                                    if (candles.isNotEmpty() && App.symbolPrice != null) {
                                        binding.veil.unVeil()
                                        binding.chartContainer.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    } else {
                        // No quote for this symbol any more, so the error view replaces the
                        // loading view.
                        binding.loadingView.visibility = View.GONE
                        binding.errorView.visibility = View.VISIBLE
                        binding.veil.unVeil()
                    }
                }
            }

            "onSocketTokenChanged" -> {
                // A new socket token restarts the whole load, including the history request.
                loadSymbolDetails()
            }
        }
    }

    /**
     * Logs a screen view for this symbol when the current page differs, ending the previous page's
     * Umeng session first.
     */
    override fun onStart() {
        super.onStart()
        val screenName = "product_$symbolCode"
        // Skipping when App.currentPage already matches avoids logging the same screen twice, for
        // example when the activity starts again without leaving this symbol.
        if (screenName.isNotEmpty() && App.currentPage != screenName) {
            App.currentPage?.let {
                if (it.isNotEmpty()) {
                    MobclickAgent.onPageEnd(App.currentPage)
                }
            }
            // Recorded before tracking so that the next screen can end this page.
            App.currentPage = screenName
            AnalyticsTracker.get().track(
                EventParams.of("screen_name", screenName, "screen_class", screenName),
                "screen_view",
            )
            MobclickAgent.onPageStart(screenName)
        }
    }
}
