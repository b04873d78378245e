/*
 * Builds the account screen from a page-structure map that is chosen by whether a user token is
 * stored. For each entry, in the map's order, it inflates a header block or a list block, and it
 * keeps the header's avatar, name and pending views plus every adapter it creates in fields.
 * refreshUserInfo fills those kept views from App.clientMyAccountInfo and
 * MainActivity.pendingBitmap, and onEvent reacts to two string events delivered on the main thread
 * by notifying the kept adapters. onStart records the screen change for analytics, sets the status
 * bar color and refreshes the header; for a signed-in user it also requests fresh account info and
 * starts a questionnaire check. The header fields stay null until onCreateView inflates a header
 * entry, so earlier refreshes change no views.
 */
package com.jaltanor.android.ui.mine

import databinding.MineFragmentBinding
import toolbarbinding.ToolbarBinding
import common.BaseFragment
import common.ToolbarHelper
import clicks.ViewClickListener
import adapters.ShortcutAdapter
import adapters.QuestionnaireAdapter
import callback.AccountInfoCallback
import minelisteners.MineClickListener
import minelisteners.ParallaxScrollListener
import prefs.AppPrefs
import analytics.AnalyticsTracker
import params.EventParams
import network.ApiClient

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import com.bumptech.glide.Glide
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.base.CustomLinearLayoutManager
import com.jaltanor.android.ui.main.MainActivity
import com.umeng.analytics.MobclickAgent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseFragment() {

    private lateinit var binding: MineFragmentBinding
    /**
     * Insertion-ordered, so blocks are added to the container in the map's iteration order; it is
     * null when App.pageStructure or its myaccount section is missing, and then no blocks are
     * built.
     */
    private var myAccountItems: LinkedHashMap<String, JsonModel.PageStructureItem>? = null

    /**
     * Kept from the last inflated header entry; these stay null when the map has no header entry
     * with an image, which is why every later use goes through safe calls.
     */
    private var avatarView: AppCompatImageView? = null
    private var nameView: TextView? = null
    private var pendingView:TextView? = null

    /**
     * One adapter per "shortcut" list block, kept so that account-info changes can notify all of
     * them.
     */
    private var shortcutAdapters: ArrayList<ShortcutAdapter> = ArrayList()
    /**
     * Holds the adapters of the "shortcut2" blocks, so that a questionnaire status change can
     * restart and redraw each one.
     */
    private var questionnaireAdapters: ArrayList<QuestionnaireAdapter> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(2131493002, container, false)

        // Required child views are looked up by id; a missing one is reported by its resource name
        val mineContainer = ViewBindings.findChildViewById<LinearLayout>(view, 2131296908)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131296908))
        val mineScroller = ViewBindings.findChildViewById<NestedScrollView>(view, 2131297168)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131297168))
        val toolbarView = ViewBindings.findChildViewById<View>(view, 2131297287)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(2131297287))
        val toolbarBinding = ToolbarBinding.bind(toolbarView)

        // Binding assembled by hand from the looked-up views; the inflated root must be a
        // RelativeLayout or the cast throws.
        binding = MineFragmentBinding(view as RelativeLayout, mineContainer, mineScroller, toolbarBinding)

        // A non-empty stored token selects the client section, otherwise the guest section; the
        // same token check decides the branches in refreshUserInfo and onStart.
        myAccountItems = if (!AppPrefs.getUserToken(null, 3, false).isNullOrEmpty()) {
            App.pageStructure?.client?.myaccount
        } else {
            App.pageStructure?.guest?.myaccount
        }

        // The toolbar is hidden, and its setup runs only when MainActivity.instance is set.
        toolbarBinding.root.visibility = View.GONE
        MainActivity.instance?.let {
            ToolbarHelper.setupToolbar(it, toolbarBinding, false, true, false, false, 114)
        }

        val triggerOffset = d_2.p(requireContext(), 190.0f)
        mineScroller.setOnScrollChangeListener(ParallaxScrollListener(binding, triggerOffset))

        // The lists are replaced each time the view is created, so adapters from an earlier view
        // are dropped and onEvent only reaches the current view's lists.
        shortcutAdapters = ArrayList()
        questionnaireAdapters = ArrayList()

        // Emptied first so that a repeated onCreateView doesn't stack duplicate blocks.
        mineContainer.removeAllViews()
        myAccountItems?.forEach {
            // Dispatch on the module class; any other class falls to the empty else and adds
            // nothing.
            when (it.value.app_module_class) {
                "myaccount_client_bg",
                "myaccount_guest_bg" -> {
                    val image = it.value.app_page_module_parameter?.image
                    // The header is built only when the module has an image; without one, the
                    // header fields keep their previous value, which is null on first creation.
                    if (image != null) {
                        View.inflate(requireContext(), 2131493059, null).apply {
                            val avatar = ViewBindings.findChildViewById<AppCompatImageView>(this, 2131296834)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131296834))
                            val bg = ViewBindings.findChildViewById<AppCompatImageView>(this, 2131296838)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131296838))
                            ViewBindings.findChildViewById<CardView>(this, 2131296919)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131296919))
                            val avatarRight = ViewBindings.findChildViewById<LinearLayout>(this, 2131296927)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131296927))
                            val pending = ViewBindings.findChildViewById<TextView>(this, 2131297339)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131297339))
                            val name = ViewBindings.findChildViewById<TextView>(this, 2131297449)
                                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131297449))
                            val optionRoot = this as LinearLayout

                            d_2.m(avatarRight, MineClickListener(this@MineFragment, 1))
                            // An exception from Glide here is caught and ignored, so the header is
                            // still added, just without its background image.
                            try {
                                Glide.with(requireContext())
                                    .load(image)
                                    .into(bg)
                            } catch (e: java.lang.Exception) {

                            }

                            // Stored for refreshUserInfo; if the map holds several header entries
                            // with images, the last one wins.
                            avatarView = avatar
                            nameView = name
                            pendingView = pending

                            // Guests get the module's header and content text in the name and
                            // pending lines; signed-in users get their text later from
                            // refreshUserInfo.
                            if (AppPrefs.getUserToken(null, 3, false).isNullOrEmpty()) {
                                nameView?.text = it.value.app_page_module_parameter?.header
                                pendingView?.text = it.value.app_page_module_parameter?.content
                            }

                            mineContainer.addView(optionRoot)
                        }
                    }
                }
                "shortcut2" -> {
                    View.inflate(requireContext(), 2131493060, null).apply {

                        val listView = ViewBindings.findChildViewById<RecyclerView>(this, 2131297157)
                            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131297157))
                        val listTitle = ViewBindings.findChildViewById<TextView>(this, 2131297449)
                            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(2131297449))
                        val listRoot = this as LinearLayout
                        listTitle.text = it.value.app_page_module_parameter?.title

                        // Hidden when the title is null or empty, so a block without a title shows
                        // only its list.
                        listTitle.visibility = if (it.value.app_page_module_parameter?.title.isNullOrEmpty()) View.GONE else View.VISIBLE

                        // Without blocks, the inflated view is never added to the container.
                        it.value.app_page_module_parameter?.blocks?.let { blocks ->
                            val shortcutManager = CustomLinearLayoutManager(requireContext())
                            listView.layoutManager = shortcutManager
                            // Animator off, fixed size and a 20-item view cache are set the same
                            // way for both list kinds.
                            listView.itemAnimator = null
                            listView.setHasFixedSize(true)
                            listView.setItemViewCacheSize(20)

                            val shortcutAdapter = QuestionnaireAdapter(requireContext(), blocks)
                            // The adapter is appended first and then read back with last(), so the
                            // list shows the one just created.
                            questionnaireAdapters.add(shortcutAdapter)
                            listView.adapter = questionnaireAdapters.last()

                            mineContainer.addView(listRoot)
                        }
                    }
                }
                "shortcut" -> {
                    it.value.app_page_module_parameter?.blocks?.let { blocks ->
                        val listBinding = MineFragmentBinding.bind(View.inflate(requireContext(), 2131493052, null))

                        val shortcutManager = CustomLinearLayoutManager(requireContext())
                        val list = listBinding.list as RecyclerView
                        list.layoutManager = shortcutManager
                        list.itemAnimator = null
                        list.setHasFixedSize(true)
                        list.setItemViewCacheSize(20)

                        val shortcutAdapter = ShortcutAdapter(requireContext(), blocks)
                        shortcutAdapters.add(shortcutAdapter)
                        list.adapter = shortcutAdapters.last()

                        mineContainer.addView(listBinding.root)
                    }
                }
                else -> {}
            }
        }

        return binding.root
    }

    /**
     * Fills the header from App.clientMyAccountInfo for a signed-in user, or resets it to the
     * guest look; with no header inflated, only the adapter notifications take effect.
     */
    fun refreshUserInfo() {
        if (!AppPrefs.getUserToken(null, 3, false).isNullOrEmpty()) {

            nameView?.text = App.clientMyAccountInfo?.client_full_name
            pendingView?.text = App.clientMyAccountInfo?.pending

            // The tint is cleared so the bitmap or default image shows its own colors, while the
            // guest branch sets a tint instead.
            avatarView?.imageTintList = null
            // Falls back to the default drawable when MainActivity holds no pending bitmap.
            if (MainActivity.pendingBitmap != null) {
                avatarView?.setImageBitmap(MainActivity.pendingBitmap)
            } else {
                avatarView?.setImageResource(2131231130)
            }
            avatarView?.let {
                // The click handler is reassigned on every refresh to match the token state:
                // ViewClickListener(7) when signed in, MineClickListener with 0 as a guest.
                d_2.m(it, ViewClickListener(7))
            }
        } else {
            avatarView?.imageTintList = ColorStateList.valueOf(requireContext().getColor(2131099707))
            avatarView?.let {
                d_2.m(it, MineClickListener(this, 0))
            }

            avatarView?.setImageResource(2131231130)
        }

        // Only the shortcut adapters are redrawn here; the questionnaire adapters are left alone.
        shortcutAdapters.forEach {
            it.notifyDataSetChanged()
        }
    }

    /**
     * Receives plain string events on the main thread; any string other than the two below is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        if (state == "onClientMyAccountInfoChanged") {
            // Shortcut adapters are notified here and again inside refreshUserInfo, so each one
            // gets two notifications per event.
            shortcutAdapters.forEach {
                it.notifyDataSetChanged()
            }
            refreshUserInfo()
        } else if (state == "onQuestionnaireStatusChanged") {
            //刷新所有数据
            questionnaireAdapters.forEach {
                // Each questionnaire adapter restarts its refresh before it is redrawn.
                it.startRefresh()
                it.notifyDataSetChanged()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Analytics fire only when the screen actually changes: coming from another screen ends
        // that page and starts "myaccount", while returning when it is already "myaccount" logs
        // nothing.
        if (App.currentScreen != "myaccount") {
            // No page end is sent when the previous screen is null or empty, as on the first
            // screen shown.
            if (!App.currentScreen.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentScreen)
            }
            App.currentScreen = "myaccount"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.of("screen_name", "myaccount", "screen_class", "myaccount"),
                "screen_view"
            )
            MobclickAgent.onPageStart(App.currentScreen)
        }

        MainActivity.instance?.apply {
            // Falls back to white when App.statusBarColor is null.
            window?.statusBarColor = App.statusBarColor ?: requireContext().getColor(android.R.color.white)
        }

        // The header is refreshed right away from the cached info, before the request below gets a
        // response.
        refreshUserInfo()
        // Guests make no account request and get no questionnaire check.
        if (!AppPrefs.getUserToken(null, 3, false).isNullOrEmpty()) {
            MainActivity.instance?.let {
                val r = ApiClient.getService().clientMyAccountInfo(
                    ApiClient.createBody(
                        JsonModel.Request()
                    )
                )
                // The call is enqueued, so onStart returns without waiting, and the response goes
                // to AccountInfoCallback built with MainActivity.
                r.enqueue(
                    AccountInfoCallback(it)
                )
            }

            MainActivity.instance?.checkQuestionnaire(true)
        }
    }
}
