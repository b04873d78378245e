/*
 * Builds the home screen. onCreateView inflates the layout and checks that its required child
 * views exist. It picks the guest or client page structure depending on whether a token is stored,
 * sets up the picture banner, and then appends one view per homepage module in map order. Some
 * module views and adapters are kept in fields (veilRecycler, loadingView, quoteAdapter,
 * shortcutAdapters) so later callbacks can reach them. onStart records the page for analytics,
 * re-posts the banner's delayed callback and sends an account or newsletter request, and onStop
 * removes that callback. onEvent runs on the main thread through the event bus and answers string
 * events by fetching bar history or refreshing the adapters built here.
 */
package com.jaltanor.android.ui.home

import A.AreaChartEditorBinding
import B0.BannerPictureLoader
import D0.BannerClickListener
import G.DelayedRunnable
import H.ContextCompatHelper
import J7.ViewFinder
import K4.BannerChangeListener
import K4.BannerPagerAdapter
import K4.BannerPool
import K4.QuicklinkBinding
import K4.ViewIdGenerator
import L4.IndicatorPageListener
import N3.AnalyticsTracker
import R4.ResponseCallback
import S4.ItemClickListener
import U4.BaseFragment
import V4.ViewClickListener
import Y4.HomeModuleClickListener
import Y4.LowerCategoryAdapter
import Y4.NewsTickerRunnable
import Y4.QuoteAdapter
import Y4.ShortcutAdapter
import Y4.TextSwitcherFactory
import Y4.UpperCategoryAdapter
import Y4.VeilAdapter
import a5.AccountInfoCallback
import a5.NewsletterCountCallback
import b2.NewsTickerBinding
import b2.NoticeBinding
import d4.JsonParser
import f5.HomeSnapHelper
import i5.AppPrefs
import j5.ApiClient
import u7.EventBusHelper
import u7.Subscribe
import x1.EventParams
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.BaseInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.d_2
import com.lwj.widget.bannerview.BannerScroller
import com.lwj.widget.bannerview.BannerView
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.base.CustomLinearLayoutManager
import com.jaltanor.android.ui.main.MainActivity
import com.skydoves.androidveil.VeilRecyclerFrameView
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.ThreadMode
import java.lang.reflect.Field

class HomeFragment : BaseFragment() {

    /**
     * Set by the "quote_vertical" module in onCreateView. onStart and onEvent call into it, so it
     * stays null, and those calls are skipped, when no such module is configured.
     */
    var veilRecycler: VeilRecyclerFrameView? = null
    /**
     * Loading view of the "quote_vertical" module. It is hidden when first built and hidden again
     * on every onStart.
     */
    var loadingView: View? = null
    /**
     * No assignment appears in this class, so the onEvent calls on it only take effect if it is
     * set from elsewhere.
     */
    var veilAdapter: VeilAdapter? = null
    /**
     * Adapter of the horizontal "quote" module. If several quote modules exist, only the last one
     * built is kept here.
     */
    var quoteAdapter: QuoteAdapter? = null
    /**
     * Reset to 0 whenever the "onRapidNewsUpdate" event arrives.
     */
    var rapidNewsCount = 0
    /**
     * Gains one adapter per "shortcut" module that has blocks. Every adapter in it is notified on
     * "onNewsletterCountChanged".
     */
    val shortcutAdapters = ArrayList<ShortcutAdapter>()
    /**
     * Guards the veil refresh in the "onQuotesPriceChanged" branch of onEvent. onStart sets it
     * back to false.
     */
    var needsRefresh = false
    /**
     * Homepage modules of the chosen page structure, keyed by string. onEvent reads the entry
     * under key "0" for its symbols when no account product list can be used.
     */
    var homepageModules: LinkedHashMap<String, JsonModel.PageStructureItem>? = null

    lateinit var binding: AreaChartEditorBinding

    // Builds the error thrown when an inflated layout lacks a required child view
    private fun missingViewException(view: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    /**
     * Inflates fragment_home, looks up each required child and throws a NullPointerException
     * naming the first missing one. It then builds the banner and the module views before
     * returning the root. Several lookups keep no result: they only prove the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        val banner = ViewFinder.findChildViewById<BannerView>(rootView, R.id.banner)
            ?: throw missingViewException(rootView, R.id.banner)
        ViewFinder.findChildViewById<LottieAnimationView>(rootView, R.id.liveAnimation)
            ?: throw missingViewException(rootView, R.id.liveAnimation)
        val moduleContainer = ViewFinder.findChildViewById<LinearLayout>(rootView, R.id.layoutModules)
            ?: throw missingViewException(rootView, R.id.layoutModules)
        val liveStreamLayout = ViewFinder.findChildViewById<RelativeLayout>(rootView, R.id.layoutLiveStream)
            ?: throw missingViewException(rootView, R.id.layoutLiveStream)
        ViewFinder.findChildViewById<LinearLayout>(rootView, R.id.layoutContent)
            ?: throw missingViewException(rootView, R.id.layoutContent)
        ViewFinder.findChildViewById<NestedScrollView>(rootView, R.id.scrollView)
            ?: throw missingViewException(rootView, R.id.scrollView)
        ViewFinder.findChildViewById<TextView>(rootView, R.id.status)
            ?: throw missingViewException(rootView, R.id.status)
        val bannerIndicator = ViewFinder.findChildViewById<ViewPagerIndicator>(rootView, R.id.indicator)
            ?: throw missingViewException(rootView, R.id.indicator)
        // The root must be a RelativeLayout, otherwise this cast throws before any setup runs.
        binding = AreaChartEditorBinding(rootView as RelativeLayout, banner, moduleContainer, liveStreamLayout, bannerIndicator)

        // Parses the stored app config JSON on every view creation. app_mode may be null, in which
        // case the else branch below is taken.
        val appMode = JsonParser().fromJson(JsonModel.AppConfig::class.java, AppPrefs.getAppConfigJson()).app_mode
        // Only the exact string "bw" passes true to d_2.B. A missing app_mode or any other effect
        // value passes false.
        if (appMode?.app_mode_effect == "bw") {
            d_2.B(binding.root as RelativeLayout, true)
        } else {
            d_2.B(binding.root as RelativeLayout, false)
        }

        // An empty or null token selects the guest structure, and any non-empty token selects the
        // client structure. Either may be null when App.pageStructure is null, which leaves
        // homepageModules null and adds no modules.
        val pageStructure = if (AppPrefs.getToken(null, 3, false).isNullOrEmpty()) {
            App.pageStructure?.guest
        } else {
            App.pageStructure?.client
        }
        homepageModules = pageStructure?.homepage

        (binding.liveStream as RelativeLayout).setVisibility(if (App.dataFeed?.live_stream?.on_air == "1") View.VISIBLE else View.GONE)
        d_2.m(binding.liveStream as RelativeLayout, ViewClickListener(3))

        val appBanner = App.dataFeed?.app_banner
        // The banner is set up only when app_banner has at least one entry. A null map counts as
        // size 0 and takes the else branch that hides banner and indicator.
        if (appBanner?.size ?: 0 > 0) {
            val urlList = ArrayList<String?>()
            if (appBanner != null) {
                // Collects each entry's image in map order. Null images are added as they are, so
                // list positions stay aligned with the entries that the click listener receives.
                for ((_, value) in appBanner) {
                    urlList.add(value.image)
                }
            }

            val bannerView = binding.banner as BannerView
            bannerView.setFragmentManager(childFragmentManager)
            bannerView.setPictureUrl(urlList)
            bannerView.setCircle(true)
            bannerView.setInterval(5000)
            bannerView.setInterpolatorType(2)
            bannerView.setPictureLoader(BannerPictureLoader(this, 11))
            bannerView.setPictureClickListener(BannerClickListener(5, appBanner, this))

            // Set up the banner's pager, adapter, page listener and scroller
            val viewPager = ViewPager(bannerView.context)
            bannerView.a = viewPager
            var generatedId: Int
            // Compare-and-set loop that claims a generated id even if another thread bumps the
            // counter at the same time. If the counter reads 16777215, that value is used as the
            // id and the counter wraps to 1; otherwise it simply moves up by one.
            do {
                generatedId = ViewIdGenerator.nextGeneratedId.get()
                var nextId = generatedId + 1
                if (nextId > 16777215) {
                    nextId = 1
                }
            } while (!ViewIdGenerator.nextGeneratedId.compareAndSet(generatedId, nextId))
            viewPager.id = generatedId
            bannerView.a.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            bannerView.addView(bannerView.a, 0)
            val fragmentManager = bannerView.c
            if (fragmentManager != null) {
                // The adapter is attached only when bannerView.c is non-null. setFragmentManager
                // above is given childFragmentManager, but this check reads the field directly.
                bannerView.a.adapter = BannerPagerAdapter(fragmentManager, bannerView.b, bannerView.e)
            }
            // The listener receives the pager and the picture count (bannerView.b.size), and is
            // also stored in bannerView.d.
            val changeListener = BannerChangeListener(bannerView, bannerView.a, bannerView.b.size, bannerView.e)
            bannerView.d = changeListener
            bannerView.a?.addOnPageChangeListener(changeListener)
            // Creates the shared BannerPool on first use only. The lock on the class keeps two
            // threads from both creating one.
            synchronized(BannerPool::class.java) {
                if (BannerPool.instance == null) {
                    BannerPool.instance = BannerPool(0)
                }
            }
            // bannerView.h values 1, 2 and 3 pick accelerate, decelerate and accelerate-decelerate
            // curves. Any other value falls back to linear.
            val interpolator: BaseInterpolator = when (bannerView.h) {
                1 -> AccelerateInterpolator()
                2 -> DecelerateInterpolator()
                3 -> AccelerateDecelerateInterpolator()
                else -> LinearInterpolator()
            }
            // Reflection replaces ViewPager's private mScroller with a BannerScroller built with
            // the chosen interpolator and bannerView.g. If a field lookup or the assignment fails,
            // the stack trace is printed and the pager keeps its own scroller. Setup continues
            // either way.
            try {
                ViewPager::class.java.getDeclaredField("sInterpolator").isAccessible = true
                val context = bannerView.context
                val scrollFactor = bannerView.g
                val scroller = BannerScroller(context, interpolator)
                scroller.a = scrollFactor
                bannerView.j = scroller
                val pager = bannerView.a
                try {
                    val declaredField: Field = pager.javaClass.getDeclaredField("mScroller")
                    declaredField.isAccessible = true
                    declaredField.set(pager, scroller)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // When bannerView.e is true, start index 0 moves to pager item 1 and the last index
            // moves to item b.size. For example, with 4 pictures, index 3 becomes item 4. Any
            // other index leaves the current item unchanged. When e is false the index is used
            // directly.
            if (bannerView.e) {
                val index = bannerView.i
                if (index == 0) {
                    bannerView.a.currentItem = 1
                } else if (index == bannerView.b.size - 1) {
                    bannerView.a.currentItem = bannerView.b.size
                }
            } else {
                bannerView.a.currentItem = bannerView.i
            }

            bannerView.setVisibility(View.VISIBLE)
            val indicator = binding.indicator as ViewPagerIndicator
            indicator.setVisibility(View.VISIBLE)
            val bannerPager = bannerView.getViewPager()
            // The indicator count is the adapter count minus 2, so an adapter reporting 5 pages
            // gives 3 dots. The !! throws if the pager has no adapter, which happens when
            // bannerView.c was null above.
            indicator.d = bannerPager.adapter!!.count - 2
            indicator.q = true
            // Keeps the indicator in step with page changes by adding a second listener next to
            // the banner's own.
            bannerPager.addOnPageChangeListener(IndicatorPageListener(indicator))
        } else {
            (binding.banner as BannerView).setVisibility(View.GONE)
            (binding.indicator as ViewPagerIndicator).setVisibility(View.GONE)
        }

        (binding.container as LinearLayout).removeAllViews()
        // Modules are walked in LinkedHashMap insertion order, so the container shows them in the
        // order they were configured. Unknown app_module_class values add nothing.
        val modules = homepageModules
        if (modules != null) {
            for ((_, value) in modules) {
                when (value.app_module_class) {
                    "open_account_promo" -> {
                        // The promo is added only when both the parameter block and its image are
                        // present. Otherwise the module is skipped.
                        val appPageModuleParameter = value.app_page_module_parameter
                        if (appPageModuleParameter != null) {
                            val image = appPageModuleParameter.image
                            if (image != null) {
                                val view = View.inflate(requireContext(), R.layout.item_open_account_promo, null)
                                val bannerImage = ViewFinder.findChildViewById<AppCompatImageView>(view, R.id.image)
                                    ?: throw missingViewException(view, R.id.image)
                                val layout = view as RelativeLayout
                                try {
                                    val context = requireContext()
                                    Glide.with(context).load(image).b().into(bannerImage)
                                } catch (e: Exception) {
                                    // Glide failed, but the app should still work.
                                }
                                d_2.m(bannerImage, HomeModuleClickListener(this, 1))
                                (binding.container as LinearLayout).addView(layout)
                            }
                        }
                    }

                    "live_stream" -> {
                        // Needs the data feed's live_stream object. Without it the module adds
                        // nothing, even though it is configured.
                        val liveStream = App.dataFeed?.live_stream
                        liveStream?.let {
                            val view = View.inflate(requireContext(), R.layout.item_live_stream, null)
                            val image = ViewFinder.findChildViewById<AppCompatImageView>(view, R.id.image)
                                ?: throw missingViewException(view, R.id.image)
                            val live = ViewFinder.findChildViewById<LottieAnimationView>(view, R.id.live)
                                ?: throw missingViewException(view, R.id.live)
                            val statusBackground = ViewFinder.findChildViewById<LinearLayout>(view, R.id.statusBackground)
                                ?: throw missingViewException(view, R.id.statusBackground)
                            val status = ViewFinder.findChildViewById<TextView>(view, R.id.status)
                                ?: throw missingViewException(view, R.id.status)
                            val headerTitle = ViewFinder.findChildViewById<TextView>(view, R.id.title)
                                ?: throw missingViewException(view, R.id.title)
                            val layout = view as RelativeLayout
                            val tab = value.app_page_module_parameter
                            headerTitle.text = tab?.title
                            try {
                                val context = requireContext()
                                Glide.with(context).load(liveStream.schedule_image).b().into(image)
                            } catch (e: Exception) {
                                // Glide failed, but the app should still work.
                            }
                            // Only the exact value "1" shows the live drawable, animation and
                            // text. Any other value, including null, shows the offline state.
                            if (liveStream.on_air == "1") {
                                statusBackground.background = ContextCompatHelper.getDrawable(requireContext(), R.drawable.live_draw)
                                live.visibility = View.VISIBLE
                                status.text = requireContext().getString(R.string.inf_live)
                            } else {
                                statusBackground.background = ContextCompatHelper.getDrawable(requireContext(), R.drawable.offline_draw)
                                live.visibility = View.GONE
                                status.text = requireContext().getString(R.string.inf_offline)
                            }
                            d_2.m(image, ViewClickListener(5))
                            (binding.container as LinearLayout).addView(layout)
                        }
                    }

                    "quote" -> {
                        val view = View.inflate(requireContext(), R.layout.item_home_quotes, null)
                        val quoteList = ViewFinder.findChildViewById<RecyclerView>(view, R.id.quoteList)
                            ?: throw missingViewException(view, R.id.quoteList)
                        val tab = ViewFinder.findChildViewById<TextView>(view, R.id.tab)
                            ?: throw missingViewException(view, R.id.tab)
                        val layout = view as LinearLayout
                        val context = requireContext()
                        val appPageModuleParameter = value.app_page_module_parameter
                        // Symbols are taken from the map's values in order. A null parameter or
                        // symbol map hands the adapter a null list.
                        val symbolList = appPageModuleParameter?.symbol?.values?.toList()
                        quoteAdapter = QuoteAdapter(context, symbolList)
                        requireContext()
                        quoteList.setLayoutManager(CustomLinearLayoutManager(RecyclerView.HORIZONTAL, false))
                        quoteList.setItemAnimator(null)
                        quoteList.setHasFixedSize(true)
                        quoteList.setAdapter(quoteAdapter)
                        tab.text = appPageModuleParameter?.remark
                        (binding.container as LinearLayout).addView(layout)
                    }

                    "quote_vertical" -> {
                        val view = View.inflate(requireContext(), R.layout.item_home_quotes_vertical, null)
                        val quoteRound = ViewFinder.findChildViewById<RelativeLayout>(view, R.id.quoteRound)
                            ?: throw missingViewException(view, R.id.quoteRound)
                        val tab = ViewFinder.findChildViewById<TextView>(view, R.id.tab)
                            ?: throw missingViewException(view, R.id.tab)
                        val veil = ViewFinder.findChildViewById<VeilRecyclerFrameView>(view, R.id.veilRecycler)
                            ?: throw missingViewException(view, R.id.veilRecycler)
                        val loading = ViewFinder.findChildViewById<View>(view, R.id.loading)
                            ?: throw missingViewException(view, R.id.loading)
                        val layout = view as LinearLayout
                        // The veil view and loading view are stored in fields so onStart and
                        // onEvent can update them after creation.
                        veilRecycler = veil
                        veil.c(R.layout.item_home_quotes_veil)
                        veil.setLayoutManager(CustomLinearLayoutManager(requireContext()))
                        // veil.c is given the placeholder row layout and veil.a the number 4,
                        // before the inner RecyclerView is set up below.
                        veil.a(4)
                        val recyclerView = veil.getRecyclerView()
                        recyclerView.setItemAnimator(null)
                        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER)
                        recyclerView.setClipToPadding(false)
                        recyclerView.setHasFixedSize(true)
                        recyclerView.setPadding(0, 0, 0, 0)
                        loadingView = loading
                        loading.setVisibility(View.GONE)

                        d_2.m(quoteRound, HomeModuleClickListener(this, 0))

                        // The remark may be null, which leaves the tab empty.
                        var tabRemark = value.app_page_module_parameter?.remark
                        tab.text = tabRemark
                        (binding.container as LinearLayout).addView(layout)
                    }

                    "rapid_news" -> {
                        val view = View.inflate(requireContext(), R.layout.item_home_rapid_news, null)
                        ViewFinder.findChildViewById<AppCompatImageView>(view, R.id.icon)
                            ?: throw missingViewException(view, R.id.icon)
                        val rapidNews = ViewFinder.findChildViewById<TextSwitcher>(view, R.id.rapidNews)
                            ?: throw missingViewException(view, R.id.rapidNews)
                        val layout = view as RelativeLayout
                        // The binding pairs the row with its TextSwitcher so the runnable can
                        // reach the switcher.
                        val rapidNewsBinding = NewsTickerBinding(layout, rapidNews)
                        d_2.m(layout, ViewClickListener(4))
                        rapidNews.setFactory(TextSwitcherFactory(this))
                        rapidNews.setInAnimation(requireContext(), R.anim.push_up_in2)
                        rapidNews.setOutAnimation(requireContext(), R.anim.push_up_out2)
                        val handler = Handler(Looper.getMainLooper())
                        // The runnable is posted to the main looper's handler and also receives
                        // that handler, and it runs after onCreateView returns. This happens for
                        // every rapid_news module, each with its own Handler.
                        handler.post(NewsTickerRunnable(this, handler, rapidNewsBinding))
                        (binding.container as LinearLayout).addView(layout)
                    }

                    "shortcut" -> {
                        // Only modules with a non-null blocks list are added, and each one appends
                        // a new adapter to shortcutAdapters for later refreshes.
                        val appPageModuleParameterList = value.app_page_module_parameter?.blocks
                        if (appPageModuleParameterList != null) {
                            val quicklinkBinding = QuicklinkBinding.bind(View.inflate(requireContext(), R.layout.layout_quicklink, null))
                            val recyclerView = quicklinkBinding.recyclerView as RecyclerView
                            recyclerView.setLayoutManager(CustomLinearLayoutManager(requireContext()))
                            recyclerView.setItemAnimator(null)
                            recyclerView.setHasFixedSize(true)
                            recyclerView.setItemViewCacheSize(20)
                            shortcutAdapters.add(ShortcutAdapter(requireContext(), appPageModuleParameterList))
                            recyclerView.setAdapter(shortcutAdapters.last())
                            (binding.container as LinearLayout).addView(quicklinkBinding.root as RelativeLayout)
                        }
                    }

                    "recommended_posts" -> {
                        val view = View.inflate(requireContext(), R.layout.item_home_more_knowledge, null)
                        val upper = ViewFinder.findChildViewById<RecyclerView>(view, R.id.upper)
                            ?: throw missingViewException(view, R.id.upper)
                        val lower = ViewFinder.findChildViewById<RecyclerView>(view, R.id.lower)
                            ?: throw missingViewException(view, R.id.lower)
                        val tab = ViewFinder.findChildViewById<TextView>(view, R.id.title)
                            ?: throw missingViewException(view, R.id.title)
                        val layout = view as LinearLayout
                        val appPageModuleParameter = value.app_page_module_parameter
                        tab.text = appPageModuleParameter?.header
                        requireContext()
                        // The upper list scrolls horizontally and snaps through HomeSnapHelper,
                        // while the lower list uses the default vertical layout manager.
                        upper.setLayoutManager(CustomLinearLayoutManager(RecyclerView.HORIZONTAL, false))
                        upper.setItemAnimator(null)
                        upper.setHasFixedSize(true)
                        upper.setItemViewCacheSize(20)
                        upper.setAdapter(UpperCategoryAdapter(requireContext(), appPageModuleParameter?.upper_categories))
                        upper.computeHorizontalScrollExtent()
                        HomeSnapHelper().attach(upper)

                        lower.setLayoutManager(CustomLinearLayoutManager(requireContext()))
                        lower.setItemAnimator(null)
                        lower.setHasFixedSize(true)
                        lower.setItemViewCacheSize(20)
                        lower.setAdapter(LowerCategoryAdapter(requireContext(), appPageModuleParameter?.lower_categories))

                        (binding.container as LinearLayout).addView(layout)
                    }

                    "notice" -> {
                        // The notice is added only when the feed has one and more than 24 hours
                        // (86,400,000 ms) have passed since the value returned by MMKV.f().c().
                        // Inside that window the module adds nothing.
                        App.dataFeed?.notice?.let {
                            if (System.currentTimeMillis() > MMKV.f().c() + 24 * 60 * 60 * 1000) {
                                val view = View.inflate(requireContext(), R.layout.layout_notice, null)
                                ViewFinder.findChildViewById<AppCompatImageView>(view, R.id.icon)
                                    ?: throw missingViewException(view, R.id.icon)
                                val btnClose = ViewFinder.findChildViewById<TextView>(view, R.id.btnClose)
                                    ?: throw missingViewException(view, R.id.btnClose)
                                val content = ViewFinder.findChildViewById<TextView>(view, R.id.content)
                                    ?: throw missingViewException(view, R.id.content)
                                val title = ViewFinder.findChildViewById<TextView>(view, R.id.title)
                                    ?: throw missingViewException(view, R.id.title)
                                val layout = view as RelativeLayout

                                // The binding is passed to the close button's listener, which
                                // gives it the notice row and its text views.
                                val noticeBinding = NoticeBinding(layout, btnClose, content, title)

                                title.text = it.title
                                content.text = it.content

                                d_2.M(btnClose)
                                d_2.m(btnClose, ItemClickListener(noticeBinding, 6))
                                (binding.container as LinearLayout).addView(layout)
                            }
                        }
                    }
                }
            }
        }

        return binding.root as RelativeLayout
    }

    /**
     * Runs every time the fragment becomes visible. Analytics fire only when the recorded page
     * name is not already "homepage".
     */
    override fun onStart() {
        super.onStart()
        // Before "homepage" is recorded, the previous page is ended in MobclickAgent, unless no
        // page name was recorded yet.
        if (App.currentPageName != "homepage") {
            if (!App.currentPageName.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPageName)
            }
            App.currentPageName = "homepage"
            val params = EventParams.of(
                "screen_name",
                "homepage",
                "screen_class",
                "homepage"
            )
            AnalyticsTracker.instance().track(params, "screen_view")
            MobclickAgent.onPageStart("homepage")
        }
        // App.statusBarColor is used when set; otherwise the bar falls back to white.
        MainActivity.instance?.window?.statusBarColor = App.statusBarColor ?: requireContext().getColor(android.R.color.white)
        val bannerView = binding.banner as BannerView
        // Posts bannerView.k after bannerView.f only when bannerView.e is true. onStop removes the
        // same callback, so each start/stop pair adds and removes it once.
        if (bannerView.e) {
            bannerView.postDelayed(bannerView.k, bannerView.f)
        }

        veilRecycler?.e()
        loadingView?.setVisibility(View.GONE)
        needsRefresh = false

        // Guests post "onClientMyAccountInfoChanged" straight away, so onEvent fetches bar history
        // from the homepage symbols. The newsletter count request is sent only while
        // MainActivity.instance exists.
        if (AppPrefs.getToken(null, 3, false).isNullOrEmpty()) {
            EventBusHelper.instance().post("onClientMyAccountInfoChanged")
            if (MainActivity.instance != null) {
                ApiClient.guestService(null).newsletterCountGuest(ApiClient.body(JsonModel.Request())).T(
                    NewsletterCountCallback()
                )
            }
        } else {
            // Logged-in users request their account info, and the callback gets the current
            // MainActivity. Nothing is sent if the activity is gone.
            val activity = MainActivity.instance
            if (activity != null) {
                ApiClient.service().clientMyAccountInfo(ApiClient.body(JsonModel.Request())).T(AccountInfoCallback(activity))
            }
        }
    }

    /**
     * Removes the callback posted in onStart, under the same bannerView.e condition.
     */
    override fun onStop() {
        super.onStop()
        val bannerView = binding.banner as BannerView
        if (bannerView.e) {
            bannerView.removeCallbacks(bannerView.k)
        }
    }

    /**
     * Receives string events from the event bus on the main thread. Strings other than the four
     * handled here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "onClientMyAccountInfoChanged") {
            // Uses the account's product list only when a token exists and the list is non-empty.
            // Otherwise it joins the symbol values of homepage module "0" with commas, so symbols
            // A and B give "A,B". If that module or its symbols are missing, the value is null.
            val clientAppsProducts = if (!AppPrefs.getToken(null, 3, false).isNullOrEmpty()
                && !App.clientMyAccountInfo?.client_apps_products.isNullOrEmpty()
            ) {
                App.clientMyAccountInfo?.client_apps_products
            } else {
                homepageModules?.get("0")?.app_page_module_parameter?.symbol?.values?.toList()?.joinToString(",")
            }
            // Requests "m5" bar history for the chosen products. The callback gets this fragment
            // and the same product string.
            ApiClient.create(null, null, 7).getBarHistory(clientAppsProducts, "m5")
                .T(ResponseCallback(10, this, clientAppsProducts))
        } else if (state == "onQuotesPriceChanged") {
            // Notifies each quote row one by one rather than calling notifyDataSetChanged. A null
            // adapter gives a count of 0, so no row is notified.
            for (i in 0 until (quoteAdapter?.itemCount ?: 0)) {
                quoteAdapter?.notifyItemChanged(i)
            }
            if (needsRefresh) {
                // The global flag is cleared before the reload, so the veil is reset and the
                // adapter reattached only once per request.
                if (App.needsQuoteReload) {
                    App.needsQuoteReload = false
                    veilRecycler?.e()
                    veilAdapter?.reset()
                    veilRecycler?.setAdapter(veilAdapter)
                }
                veilAdapter?.update(null, true)
                val veil = veilRecycler
                // The delayed runnable is posted 500 ms later only when the veil view exists and
                // veil.d is true.
                if (veil != null && veil.d) {
                    veil.postDelayed(DelayedRunnable(this, 8), 500L)
                }
            }
        } else if (state == "onNewsletterCountChanged") {
            // Refreshes every shortcut list built in onCreateView, since none of them holds its
            // own count.
            for (adapter in shortcutAdapters) {
                adapter.notifyDataSetChanged()
            }
        } else if (state == "onRapidNewsUpdate") {
            rapidNewsCount = 0
        }
    }
}
