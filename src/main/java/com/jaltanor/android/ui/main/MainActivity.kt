/*
 * Hosts the app's tabbed main screen and routes "direct to page" requests to tabs, screens,
 * dialogs or server checks. onCreate clears the shared routing state and parses the cached app and
 * page structures. It then shows the home tab and builds the bottom menu from the client or guest
 * structure, depending on whether a token is stored. It also registers the picture-result launcher
 * and the biometric manager. Most later work is driven by string events delivered to onEvent. The
 * central one, "onDirectToPageStart", reads the companion field directToPage, acts on it and
 * usually clears it. The language-change event commits pending data to preferences and restarts
 * this activity.
 */
package com.jaltanor.android.ui.main

import analytics.AnalyticsTracker
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.X_2
import base.BaseActivity
import base.TypeKeyAction
import bindings.ActivityMainBinding
import biometric.BiometricAuthManager
import callbacks.FocusListener
import callbacks.ImageLoadListener
import com.bumptech.glide.Glide
import com.bumptech.glide.d_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.b_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.databinding.DialogLanguageBinding
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.client.AboutUsActivity
import com.jaltanor.android.ui.client.FAQActivity
import com.jaltanor.android.ui.client.InformationEditActivity
import com.jaltanor.android.ui.client.LoginActivity
import com.jaltanor.android.ui.client.LoginScannerActivity
import com.jaltanor.android.ui.client.SettingsActivity
import com.jaltanor.android.ui.client.SpeedTestActivity
import com.jaltanor.android.ui.client.VersionActivity
import com.jaltanor.android.ui.fund.DepositActivity
import com.jaltanor.android.ui.fund.FundFragment
import com.jaltanor.android.ui.home.HomeFragment
import com.jaltanor.android.ui.inbox.InboxActivity
import com.jaltanor.android.ui.mine.MineFragment
import com.jaltanor.android.ui.quotes.QuotesFragment
import com.jaltanor.android.ui.quotes.SymbolDetailActivity
import com.jaltanor.android.ui.register.RegisterActivity
import com.jaltanor.android.ui.register.RegisterScannerActivity
import com.jaltanor.android.ui.trading.TradingActivity
import com.jaltanor.android.ui.trading.TradingDemoApplyActivity
import com.jaltanor.android.ui.widget.LoadingView
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import compat.ContextCompatHelper
import dialogbinding.BottomSheetBinding
import helpers.Analytics
import helpers.AppPrefs
import helpers.BannerRouter
import helpers.DialogHelper
import helpers.DismissClickListener
import helpers.InputTextWatcher
import helpers.QuotesTabKeys
import helpers.SheetButtonListener
import helpers.SheetClickListener
import json.JsonParser
import launcher.ActivityLauncher
import listeners.BiometricResultListener
import listeners.CaptureFailureListener
import listeners.ClickAction
import listeners.IconLoadListener
import listeners.LoginButtonClickListener
import listeners.PendingPageRunnable
import loading.LoadingDialogHolder
import maincallbacks.AppFeedBannerCallback
import maincallbacks.BioStatusCallback
import maincallbacks.DepositCheckCallback
import maincallbacks.DialogActions
import maincallbacks.DismissListener
import maincallbacks.FeedDataCallback
import maincallbacks.MainRunnable
import maincallbacks.MenuIconListener
import maincallbacks.QuestionnaireCallback
import maincallbacks.WithdrawCheckCallback
import maincallbacks.WithdrawVerifyCallback
import menu.BannerClickListener
import navigation.LongClickBlocker
import network.ApiClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import params.EventParams
import prompts.PromptConfirmAction
import support.BannerPictureLoader
import support.BiometricChecker
import tabs.SelectTabRunnable
import ticker.NewsTickerBinding
import java.util.concurrent.Executor

class MainActivity : BaseActivity() {

    /**
     * Two-step exit counter: 0 means the next back press only shows the exit hint, and any other
     * value makes the next press exit. This class only ever sets it to 1, just before starting
     * MainRunnable(this, 1) on a new thread.
     */
    var backPressCount = 0
    /**
     * Tri-state guard for the language switch. It is set to true once the restart has been
     * triggered. It is set back to null when the pending data turns out to be incomplete, so a
     * later "onLanguageChangedDataIsReady" event can try again.
     */
    var languageChangedHandled: Boolean? = null

    companion object {
        /**
         * Held in the companion, so it outlives this activity instance; the client-icon upload
         * path clears it before showing the upload dialog.
         */
        var pendingUploadPath: String? = null

        var pendingBitmap: Bitmap? = null

        /**
         * The pending navigation request read by the "onDirectToPageStart" branch of onEvent. It
         * is null when nothing is pending. Several branches deliberately leave it set so that
         * later code can still read it: the deposit and withdrawal checks, reminder_popup,
         * promotion, statement, and tab switches that return early.
         */
        var directToPage: JsonModel.DirectToPage? = null
        /**
         * Source of a replacement typeKey and level indexes for "market_analysis" requests.
         * onCreate resets it to a fresh empty instance.
         */
        var emptyDirectToPage = JsonModel.DirectToPage()
        var symbolId = 0
        var feedBanner: JsonModel.AppFeedBanner? = null

        /**
         * Reference to the most recently created instance, assigned in onCreate.
         */
        var instance: MainActivity? = null

        /**
         * Replaces the fragment container with a new fragment for the given tab id, committing
         * even after state is saved. If goLeft is true, the left slide is used and goRight is
         * ignored. If neither flag is set, there is no custom animation.
         */
        fun selectTab(
            activity: MainActivity,
            id: Int,
            goLeft: Boolean = false,
            goRight: Boolean = false
        ) {
            // When the topmost fragment is the account tab, its restricted overlay is hidden
            // before the switch.
            val lastFragment = activity.supportFragmentManager.fragments.last()
            if (lastFragment is MineFragment) {
                lastFragment.binding.layoutRestricted.root.visibility = View.GONE
            }
            val transaction = activity.supportFragmentManager.beginTransaction()
            if (goLeft) {
                transaction.setCustomAnimations(
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_left
                )
            } else if (goRight) {
                transaction.setCustomAnimations(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_right
                )
            }
            // A fresh fragment is created on every call, so a tab reselected through this method
            // always starts from a new instance.
            val fragment = when (id) {
                R.id.homepage -> {
                    HomeFragment()
                }
                R.id.capital_management -> {
                    FundFragment()
                }
                R.id.quotes -> {
                    QuotesFragment()
                }
                R.id.myaccount -> {
                    MineFragment()
                }
                else -> {
                    // An unknown id returns from selectTab itself. The begun transaction is
                    // dropped uncommitted, and neither the delayed runnable nor the feed request
                    // is issued.
                    return
                }
            }
            transaction.replace(R.id.frameLayout_fragment, fragment)
            // commitAllowingStateLoss lets the switch happen even when called from an event after
            // onSaveInstanceState, at the cost of the change possibly being lost if the state is
            // restored.
            transaction.commitAllowingStateLoss()

            // Runs SelectTabRunnable on the main thread 400 ms after the commit is scheduled, for
            // the same id.
            Handler(Looper.getMainLooper()).postDelayed(SelectTabRunnable(id, 1, activity), 400)

            // Each tab switch also requests the data feed for the currently stored language; the
            // result goes to FeedDataCallback.
            ApiClient.feedApi().getDataFeed(AppPrefs.language(null)).enqueue(
                FeedDataCallback()
            )
        }

        /**
         * Replaces any visible loading dialog with a new one, then posts the password id and
         * response for withdrawal verification. Either value may be omitted and is then sent as
         * null. The reply is handled by WithdrawVerifyCallback, which receives this activity.
         */
        fun requestWithdrawalVerify(activity: MainActivity, passwordId: String? = null, response: String? = null) {
            Analytics.logEvent("withdraw_s1_next")
            // Dismissing the old dialog before assigning a new one keeps at most one loading
            // dialog on screen; the same three-step pattern recurs throughout this class.
            LoadingDialogHolder.get().loadingDialog?.dismiss()
            LoadingDialogHolder.get().loadingDialog = LoadingView(activity)
            LoadingDialogHolder.get().loadingDialog?.show()
            // ApiClient.requestData wraps the verify model into the request body that
            // withdrawalDrawVerify expects.
            val body = ApiClient.requestData(JsonModel.ReqClientPasswordVerify(password_id = passwordId, response = response))
            ApiClient.api().withdrawalDrawVerify(body).enqueue(WithdrawVerifyCallback(activity))
        }
    }

    lateinit var binding: ActivityMainBinding
    var resultLauncher: ActivityResultLauncher<*>? = null

    var mainThreadExecutor: Executor? = null
    var biometricPrompt: BiometricAuthManager? = null

    /**
     * Shows the loading dialog, then asks Glide to decode the uri as a Bitmap and hand it to
     * ImageLoadListener(this, 1). Exceptions thrown while starting the load are ignored.
     */
    fun showImage(uri: Uri?) {
        LoadingDialogHolder.get().loadingDialog?.dismiss()
        LoadingDialogHolder.get().loadingDialog = LoadingView(this)
        LoadingDialogHolder.get().loadingDialog?.show()

        try {
            Glide.with(this).asBitmap().load(uri).into(ImageLoadListener(this, 1))
        } catch (_: Exception) {

        }
    }

    /**
     * The first back press shows the double-tap hint and sets the counter. A press while the
     * counter is non-zero exits through LoadingDialogHolder.exitApp.
     */
    override fun onBackPressed() {
        if (backPressCount == 0) {
            d_2.O(this, getString(R.string.hint_double_click_to_exit_dash), binding.root)
            backPressCount = 1
            Thread(MainRunnable(this, 1)).start()
        } else {
            LoadingDialogHolder.get().exitApp()
        }
    }

    /**
     * Order matters here. The routing state is reset first. The structures are parsed before
     * updateBottomNavigation reads App.appStructure. The binding is inflated before selectTab and
     * the menu touch its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Published before anything else, so code reaching the companion instance during setup
        // sees this activity.
        instance = this

        // Each new main activity starts with no pending request, so a request left over from a
        // previous instance is not replayed. The logout and language-change paths create such new
        // instances.
        MainActivity.directToPage = null
        MainActivity.emptyDirectToPage = JsonModel.DirectToPage()
        MainActivity.symbolId = 0

        // Fetches the feed banner for the stored language; the reply is handled by
        // AppFeedBannerCallback.
        ApiClient.feedApi().getAppFeedBanner(AppPrefs.language(null)).enqueue(
            AppFeedBannerCallback()
        )

        // Both structures are restored from their JSON copies in preferences, which the
        // language-change branch of onEvent writes.
        App.appStructure = JsonParser().fromJson(JsonModel.AppStructure::class.java, AppPrefs.appStructure())
        App.pageStructure = JsonParser().fromJson(JsonModel.PageStructure::class.java, AppPrefs.pageStructure())

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Configures the toolbar for the main page without a back button.
        setupToolbar(binding.toolbar, isMainPage = true, showBack = false)

        // Opens the home tab without a slide animation, because both direction flags default to
        // false.
        MainActivity.selectTab(this, R.id.homepage)

        // A null or empty token counts as logged out. For example, an empty stored token selects
        // the guest structure for the bottom menu.
        val tokenExists = !AppPrefs.token().isNullOrEmpty()
        updateBottomNavigation(if (tokenExists) App.appStructure?.client else App.appStructure?.guest)

        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in onCreate. Results go to BannerPictureLoader(this, 14).
        resultLauncher = registerForActivityResult(X_2(3), BannerPictureLoader(this, 14))

        // The biometric manager is only built when a main executor is available; otherwise
        // biometricPrompt stays null.
        mainThreadExecutor = ContextCompatHelper.getMainExecutor(this@MainActivity)
        mainThreadExecutor?.let {
            biometricPrompt = BiometricAuthManager(this@MainActivity, it, BiometricResultListener(this@MainActivity, 2))
        }

        // Posting MainRunnable(this, 0) runs it on a later main-loop message, after onCreate has
        // returned.
        Handler(Looper.getMainLooper()).post(MainRunnable(this, 0))
    }

    /**
     * Dispatches string events on the main thread. Any string not matched below is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        when (state) {
            "onShowResponse" -> {
                // The stored response is shown once and then cleared, so onStart will not show it
                // again.
                DialogHelper.showResponse(this, binding.root, App.responseData?.action, App.responseData?.action_details)
                App.responseData = null
            }
            "onClientLogout" -> {
                // Starts a new main activity and finishes every activity in the task, which
                // rebuilds the UI for the logged-out state.
                openScreen(bundle = null, MainActivity::class.java)
                finishAffinity()
            }
            "onUploadReceipt", "onUploadClientIcon" -> {
                // Both upload events share one dialog. Only the title differs, and the client-icon
                // variant also clears pendingUploadPath first. DialogActions with indexes 0 and 1
                // are the two choices.
                val title = if (state == "onUploadReceipt") {
                    getString(R.string.upload_bankin_receipt)
                } else {
                    MainActivity.pendingUploadPath = null
                    getString(R.string.dialog_upload_client_image)
                }
                DialogHelper.showUploadDialog(this, title, DialogActions(this, 0), DialogActions(this, 1))
            }
            "onLanguageChangedDataIsReady" -> {
                // The switch proceeds only after all five ready flags are set. If any flag is
                // still false, the event is ignored and a later event must retry. If all flags are
                // set but any pending object is null, the loading dialog closes, a network error
                // is shown and the guard returns to null.
                if (languageChangedHandled != true) {
                    if (App.isAppStructureReady && App.isPageStructureReady && App.isSymbolDetailsReady && App.isStaticDataReady && App.isStaticConfigReady) {
                        if (App.pendingAppStructure != null && App.pendingPageStructure != null && App.pendingSymbolDetails != null && App.pendingStaticConfig != null && App.pendingStaticData != null) {
                            // The new language is stored first. Each pending structure is then
                            // copied into App and persisted, so the restarted activity reads the
                            // new data in onCreate.
                            AppPrefs.language(App.pendingLanguage)

                            App.appStructure = App.pendingAppStructure
                            AppPrefs.appStructure(value = JsonParser().toJson(JsonModel.AppStructure::class.java, App.pendingAppStructure))

                            App.pageStructure = App.pendingPageStructure
                            AppPrefs.pageStructure(value = JsonParser().toJson(JsonModel.PageStructure::class.java, App.pendingPageStructure))

                            App.staticConfig = App.pendingStaticConfig
                            val staticData = JsonParser().toJson(JsonModel.StaticDataLList::class.java, App.pendingStaticData)
                            // Non-empty serialized static data is stored under "staticData". A
                            // null or empty result instead writes an empty string for that key
                            // through the MMKV instance.
                            if (!staticData.isNullOrEmpty()) {
                                AppPrefs.storage().putString("staticData", staticData)
                            } else {
                                (AppPrefs.storage().mmkv as MMKV).d("staticData", "")
                            }

                            AppPrefs.symbolDetails(value = JsonParser().toJson(JsonModel.ResSymbolDetails::class.java, App.pendingSymbolDetails))

                            LoadingDialogHolder.get().loadingDialog?.dismiss()

                            // Checked again right before the restart so that only one new activity
                            // is opened and finishAffinity runs once.
                            if (languageChangedHandled != true) {
                                languageChangedHandled = true
                                openScreen(bundle = null, MainActivity::class.java)
                                finishAffinity()
                            }
                        } else {
                            // Resetting to null rather than false lets the outer check pass on the
                            // next event.
                            languageChangedHandled = null
                            LoadingDialogHolder.get().loadingDialog?.dismiss()
                            d_2.O(this, getString(R.string.error_network), binding.root)
                        }
                    }
                }
            }
            "onDirectToPageStart" -> {
                // A "market_analysis" request adopts the typeKey and indexes held in
                // emptyDirectToPage when that object has a typeKey. For example, emptyDirectToPage
                // with typeKey "feed_news" and levelTwoIndex 2 turns the request into "feed_news"
                // with index 2, which the feed branch below then handles.
                if (directToPage?.typeKey == "market_analysis" && emptyDirectToPage.typeKey != null) {
                    directToPage?.typeKey = emptyDirectToPage.typeKey
                    directToPage?.levelTwoIndex = emptyDirectToPage.levelTwoIndex
                    directToPage?.levelThreeIndex = emptyDirectToPage.levelThreeIndex
                }

                // A restricted reminder takes priority over every other route. It shows a
                // two-button popup whose texts come from blocks "1" and "2". The right button runs
                // TypeKeyAction with the reminder's btn_type_key. The request is then discarded.
                if (directToPage?.reminder != null && directToPage?.reminder?.type != null && directToPage?.reminder?.type == "reminder_restricted") {
                    DialogHelper.showResponse(
                        this,
                        null,
                        "popup",
                        JsonModel.ResponseActionDetails(
                            title = directToPage?.reminder?.params?.title,
                            content = directToPage?.reminder?.params?.content,
                            keyLeft = directToPage?.reminder?.params?.blocks?.get("1")?.btn_text,
                            keyRight = directToPage?.reminder?.params?.blocks?.get("2")?.btn_text,
                            type = directToPage?.reminder?.params?.icon
                        ),
                        TypeKeyAction(directToPage?.reminder?.params?.btn_type_key, 8)
                    )
                    directToPage = null
                    return
                }

                // Deposit is not opened directly: the server is asked whether it is allowed, and
                // directToPage stays set while DepositCheckCallback handles the reply.
                if (directToPage?.typeKey == "deposit") {
                    LoadingDialogHolder.get().loadingDialog?.dismiss()
                    LoadingDialogHolder.get().loadingDialog = LoadingView(this)
                    LoadingDialogHolder.get().loadingDialog?.show()
                    ApiClient.api().depositCheckAllow(ApiClient.requestData(JsonModel.Request())).enqueue(DepositCheckCallback(this))
                    return
                }

                // Withdrawal is checked the same way, through withdrawalCheckAllow and
                // WithdrawCheckCallback, with the request left in place.
                if (directToPage?.typeKey == "withdrawal") {
                    LoadingDialogHolder.get().loadingDialog?.dismiss()
                    LoadingDialogHolder.get().loadingDialog = LoadingView(this)
                    LoadingDialogHolder.get().loadingDialog?.show()
                    ApiClient.api().withdrawalCheckAllow(ApiClient.requestData(JsonModel.Request())).enqueue(WithdrawCheckCallback(this))
                    return
                }

                // A reminder popup has a single button taken from params.btn_text. It returns
                // without clearing directToPage.
                if (directToPage?.reminder != null && directToPage?.reminder?.type != null && directToPage?.reminder?.type == "reminder_popup") {
                    DialogHelper.showResponse(
                        this,
                        null,
                        "popup",
                        JsonModel.ResponseActionDetails(
                            title = directToPage?.reminder?.params?.title,
                            content = directToPage?.reminder?.params?.content,
                            keyLeft = directToPage?.reminder?.params?.btn_text,
                            type = directToPage?.reminder?.params?.icon
                        ),
                        ClickAction(8)
                    )
                    return
                }

                // When no earlier branch returned, the routes are tried in a fixed order:
                // promotion, statement, url, then typeKey. Promotion and statement open their
                // screens but leave directToPage set.
                if (directToPage?.promotion != null) {
                    openScreen(bundle = null, PromotionActivity::class.java)
                } else if (directToPage?.statement != null) {
                    openScreen(bundle = null, StatementActivity::class.java)
                } else if (!directToPage?.url.isNullOrEmpty()) {
                    try {
                        // The url is opened with ACTION_VIEW. If no app can handle it, the
                        // exception is swallowed, and the request is cleared either way.
                        startActivity(Intent(Intent.ACTION_VIEW, directToPage?.url?.let { Uri.parse(it) }))
                    } catch (_: Exception) {

                    }
                    directToPage = null
                } else if (!directToPage?.typeKey.isNullOrEmpty()) {
                    // Branches that end in return keep directToPage for the screen that will
                    // consume it. All other branches fall through to the clear after this when,
                    // and so does a typeKey that matches no branch.
                    when (directToPage?.typeKey) {
                        "homepage" -> {
                            // Assigning selectedItemId makes the bottom navigation run its
                            // item-selected listener. The check avoids rebuilding the tab that is
                            // already shown.
                            if (binding.bottomNavigationView.selectedItemId != R.id.homepage) {
                                binding.bottomNavigationView.selectedItemId = R.id.homepage
                            }
                        }
                        "capital_management" -> {
                            // Fund management needs a stored token; without one, the login screen
                            // opens instead.
                            if (!AppPrefs.token().isNullOrEmpty()) {
                                if (binding.bottomNavigationView.selectedItemId != R.id.capital_management) {
                                    binding.bottomNavigationView.selectedItemId = R.id.capital_management
                                }
                            } else {
                                openScreen(bundle = null, LoginActivity::class.java)
                            }
                        }
                        "registration_status" -> {
                            val bundle = Bundle()
                            // RegisterActivity receives "client_register_status" under "type" to
                            // show the status view.
                            bundle.putString("type", "client_register_status")
                            openScreen(bundle, RegisterActivity::class.java)
                        }
                        "registration" -> {
                            openScreen(bundle = null, RegisterScannerActivity::class.java)
                        }
                        "myaccount" -> {
                            if (binding.bottomNavigationView.selectedItemId != R.id.myaccount) {
                                binding.bottomNavigationView.selectedItemId = R.id.myaccount
                            }
                        }
                        "qr_login" -> {
                            openScreen(bundle = null, LoginScannerActivity::class.java)
                        }
                        "login" -> {
                            openScreen(bundle = null, LoginActivity::class.java)
                        }
                        "logout" -> {
                            // The logout confirmation uses localized texts. Its buttons are
                            // handled by DialogActions(this, 2).
                            DialogHelper.showResponse(
                                this,
                                null,
                                "popup",
                                JsonModel.ResponseActionDetails(
                                    title = getString(R.string.dialog_title_logout),
                                    keyLeft = getString(R.string.cancel),
                                    keyRight = getString(R.string.dialog_confirm),
                                    backgroundRight = 5
                                ),
                                DialogActions(this, 2)
                            )
                        }
                        "demo_registration" -> {
                            openScreen(bundle = null, TradingDemoApplyActivity::class.java)
                        }
                        "quotes" -> {
                            // When switching to the quotes tab, the method returns so the request
                            // stays available to the new tab. When the tab is already selected, it
                            // falls through and the request is cleared.
                            if (binding.bottomNavigationView.selectedItemId != R.id.quotes) {
                                binding.bottomNavigationView.selectedItemId = R.id.quotes
                                return
                            }
                        }
                        "calendar_holiday", "calendar_finance", "calendar_us", "calendar_event", "calendar_world", "calendar_bank" -> {
                            // Calendar keys switch to quotes only when QuotesTabKeys lists them.
                            // If quotes is already selected, the tab is rebuilt through selectTab.
                            // The branch always returns, so the request is never cleared here.
                            if (QuotesTabKeys.contains(directToPage?.typeKey)) {
                                if (binding.bottomNavigationView.selectedItemId != R.id.quotes) {
                                    binding.bottomNavigationView.selectedItemId = R.id.quotes
                                } else {
                                    selectTab(this, R.id.quotes)
                                }
                            }
                            return
                        }
                        "notice", "newsletter" -> {
                            openScreen(bundle = null, InboxActivity::class.java)
                        }
                        "feed_news", "feed_strategy", "feed_expert", "feed_topic" -> {
                            // Feed keys follow the same rules as the calendar keys: they switch to
                            // or rebuild the quotes tab, and the request is kept.
                            if (QuotesTabKeys.contains(directToPage?.typeKey)) {
                                if (binding.bottomNavigationView.selectedItemId != R.id.quotes) {
                                    binding.bottomNavigationView.selectedItemId = R.id.quotes
                                } else {
                                    selectTab(this, R.id.quotes)
                                }
                            }
                            return
                        }
                        "edit_info_nickname" -> {
                            val bundle = Bundle()
                            bundle.putString("type", "client_nickname")
                            openScreen(bundle, InformationEditActivity::class.java)
                        }
                        "edit_info" -> {
                            // Builds a non-draggable, fully expanded bottom sheet with a single
                            // text field. Clearing the background of design_bottom_sheet lets the
                            // inflated root's own background show.
                            val openPicker = NewsTickerBinding(this, 19)
                            val bottomSheetBinding = BottomSheetBinding.bind(View.inflate(this, 2131493070, null))
                            val bottomSheetDialog = BottomSheetDialog(this, R.style.CoolDialog)
                            bottomSheetDialog.setContentView(bottomSheetBinding.root)
                            bottomSheetDialog.setCancelable(true)
                            bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            bottomSheetDialog.behavior.isDraggable = false
                            bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.background =
                                null
                            bottomSheetDialog.show()
                            // A click listener on the sheet root receives the activity and the
                            // dialog.
                            d_2.m(
                                bottomSheetBinding.root,
                                LoginButtonClickListener(
                                    29,
                                    this,
                                    bottomSheetDialog
                                )
                            )
                            val hint = getString(R.string.dialog_title_edit_info)
                            bottomSheetBinding.textViewTitle.text = hint
                            val oldText = getString(R.string.dialog_content_edit_receipt)
                            bottomSheetBinding.editTextNickname.hint = oldText
                            // The field masks its input, because the password variation is
                            // combined with plain text input.
                            bottomSheetBinding.editTextNickname.inputType =
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            bottomSheetBinding.editTextNickname.onFocusChangeListener =
                                FocusListener(this, 4)

                            // InputTextWatcher gets the sheet binding and the activity, and
                            // receives every text change.
                            bottomSheetBinding.editTextNickname.addTextChangedListener(
                                InputTextWatcher(
                                    bottomSheetBinding,
                                    this,
                                    0
                                )
                            )
                            bottomSheetBinding.textViewCount.visibility = View.GONE
                            // The confirm button starts with the disabled drawable. Its click goes
                            // to SheetButtonListener together with openPicker.
                            bottomSheetBinding.buttonConfirm.background =
                                ContextCompatHelper.getDrawable(this, R.drawable.change_button_disabled)
                            d_2.m(
                                bottomSheetBinding.buttonConfirm,
                                SheetButtonListener(
                                    3,
                                    bottomSheetBinding,
                                    openPicker
                                )
                            )
                            bottomSheetBinding.buttonCancel.visibility = View.GONE
                            // The dialog is kept in currentDialog, and its dismissal is reported
                            // to DismissListener(this, 0).
                            bottomSheetDialog.setOnDismissListener(DismissListener(this, 0))
                            currentDialog = bottomSheetDialog
                        }
                        "language" -> {
                            val bindingMainDialog = DialogLanguageBinding.inflate(layoutInflater)
                            val bottomSheetDialog = BottomSheetDialog(this, R.style.CoolDialog)
                            bottomSheetDialog.setContentView(bindingMainDialog.root)
                            bottomSheetDialog.setCancelable(true)
                            bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            bottomSheetDialog.behavior.isDraggable = false
                            bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.background =
                                null
                            bottomSheetDialog.show()
                            // Only "tc" and "sc" preselect an option: "tc" checks radioButton1 and
                            // "sc" checks radioButton2. Any other stored value leaves both options
                            // as inflated.
                            val l = AppPrefs.language(null)
                            when (l) {
                                "tc" -> {
                                    bindingMainDialog.frameLayoutTraditionalRadioButton.background =
                                        ContextCompatHelper.getDrawable(this, R.drawable.bg_language_option)
                                    bindingMainDialog.frameLayoutSimplifiedRadioButton.background =
                                        ContextCompatHelper.getDrawable(this, R.drawable.bg_language_option_selected)
                                    bindingMainDialog.radioButton1.isChecked = true
                                    bindingMainDialog.radioButton2.isChecked = false
                                }
                                "sc" -> {
                                    bindingMainDialog.frameLayoutTraditionalRadioButton.background =
                                        ContextCompatHelper.getDrawable(this, R.drawable.bg_language_option_selected)
                                    bindingMainDialog.frameLayoutSimplifiedRadioButton.background =
                                        ContextCompatHelper.getDrawable(this, R.drawable.bg_language_option)
                                    bindingMainDialog.radioButton1.isChecked = false
                                    bindingMainDialog.radioButton2.isChecked = true
                                }
                            }
                            // Both option listeners receive the current language l and their
                            // index, 0 or 1, together with the dialog.
                            d_2.m(
                                bindingMainDialog.frameLayoutTraditionalRadioButton,
                                SheetClickListener(
                                    l,
                                    this,
                                    bottomSheetDialog,
                                    0
                                )
                            )
                            d_2.m(
                                bindingMainDialog.frameLayoutSimplifiedRadioButton,
                                SheetClickListener(
                                    l,
                                    this,
                                    bottomSheetDialog,
                                    1
                                )
                            )
                            // Cancel is handled by DismissClickListener, which receives the
                            // dialog.
                            d_2.m(
                                bindingMainDialog.buttonCancel,
                                DismissClickListener(
                                    bottomSheetDialog,
                                    1
                                )
                            )
                        }
                        "about_us" -> {
                            openScreen(bundle = null, AboutUsActivity::class.java)
                        }
                        "qanda" -> {
                            openScreen(bundle = null, FAQActivity::class.java)
                        }
                        "app_version" -> {
                            openScreen(bundle = null, VersionActivity::class.java)
                        }
                        "speedtest" -> {
                            openScreen(bundle = null, SpeedTestActivity::class.java)
                        }
                        "customer_service" -> {
                            d_2.N(this)
                        }
                        "quotes_content" -> {
                            val bundle = Bundle()
                            // A missing symbol code is sent as an empty string under "id".
                            bundle.putString("id", directToPage?.symbolCode ?: "")
                            openScreen(bundle, SymbolDetailActivity::class.java)
                        }
                        "trading", "demo_trading" -> {
                            val bundle = Bundle()
                            // The typeKey itself, "trading" or "demo_trading", is passed as "type"
                            // to TradingActivity.
                            bundle.putString("type", directToPage?.typeKey)
                            openScreen(bundle, TradingActivity::class.java)
                        }
                        "feed_request_Lanuch_banner" -> {
                            // Routes to the launch banner's article type and id, with a fixed
                            // source label.
                            BannerRouter.open(
                                this,
                                App.launchBanner?.article_type,
                                App.launchBanner?.article_id,
                                "开屏广告"
                            )
                        }
                        "live_stream" -> {
                            // Live stream switches to quotes only when it is not already selected
                            // and QuotesTabKeys lists the key. It always returns and keeps the
                            // request.
                            if (binding.bottomNavigationView.selectedItemId != R.id.quotes) {
                                if (QuotesTabKeys.contains(directToPage?.typeKey)) {
                                    binding.bottomNavigationView.selectedItemId = R.id.quotes
                                }
                            }
                            return
                        }
                        "questionnaire" -> {
                            // Called from inside the app, so the loading dialog is shown while the
                            // status is fetched.
                            checkQuestionnaire(isFromOuter = false)
                        }
                        "security_settings" -> {
                            openScreen(bundle = null, SettingsActivity::class.java)
                        }
                        "withdrawalIsAllowed" -> {
                            // Page tracking runs once per entry to withdraw_s1. Any previous page
                            // is ended, a screen_view event with that name and class is logged,
                            // and the new page is started. Repeated requests while already on
                            // withdraw_s1 log nothing.
                            if (App.currentPage != "withdraw_s1") {
                                if (!App.currentPage.isNullOrEmpty()) {
                                    MobclickAgent.onPageEnd(App.currentPage)
                                }
                                App.currentPage = "withdraw_s1"
                                AnalyticsTracker.get().logEvent(
                                    EventParams.bundleOf(
                                        "screen_name", "withdraw_s1",
                                        "screen_class", "withdraw_s1"
                                    ), "screen_view"
                                )
                                MobclickAgent.onPageStart("withdraw_s1")
                            }

                            // When BiometricChecker reports 0 for canAuthenticate(255) and a bio
                            // auth token is stored, the token status is checked on the server
                            // through BioStatusCallback. Otherwise showClientPrompt is used.
                            if (BiometricChecker.from(LoadingDialogHolder.get()).canAuthenticate(255) == 0 && AppPrefs.bioAuthToken() != null) {
                                ApiClient.api().clientBioAuthTokenStatus(ApiClient.requestData(JsonModel.Request())).enqueue(BioStatusCallback(this))
                            } else {
                                showClientPrompt()
                            }
                        }
                        "depositIsAllowed" -> {
                            openScreen(bundle = null, DepositActivity::class.java)
                        }
                        "market_analysis" -> {
                            // Same as "quotes": a switch returns and keeps the request, while an
                            // already selected tab falls through and clears it.
                            if (binding.bottomNavigationView.selectedItemId != R.id.quotes) {
                                binding.bottomNavigationView.selectedItemId = R.id.quotes
                                return
                            }
                        }
                    }
                    // Reached by every typeKey branch that did not return, including keys that
                    // match no branch.
                    directToPage = null
                } else {
                    // A request with no promotion, statement, url or typeKey is simply discarded.
                    directToPage = null
                }
            }
        }
    }

    /**
     * Handles at most one pending item per start. A request flagged isOnResume is replayed through
     * PendingPageRunnable(1) after 400 ms. Otherwise, any stored response is shown and then
     * cleared.
     */
    override fun onStart() {
        super.onStart()
        if (directToPage?.isOnResume == true) {
            Handler(Looper.getMainLooper()).postDelayed(PendingPageRunnable(1), 400)
        } else if (App.responseData != null) {
            DialogHelper.showResponse(this, binding.root, App.responseData?.action, App.responseData?.action_details)
            App.responseData = null
        }
    }

    /**
     * With a token, this requests the questionnaire status, which QuestionnaireCallback handles.
     * The loading dialog is shown only when the call is not from outside. Without a token, an
     * outside caller is told through the "onQuestionnaireStatusChanged" event, and an inside
     * caller gets nothing.
     */
    fun checkQuestionnaire(isFromOuter: Boolean) {
        if (!AppPrefs.token().isNullOrEmpty()) {
            if (!isFromOuter) {
                LoadingDialogHolder.get().loadingDialog?.dismiss()
                LoadingDialogHolder.get().loadingDialog = LoadingView(this)
                LoadingDialogHolder.get().loadingDialog?.show()
            }
            ApiClient.api().clientQuestionnaireStatus(ApiClient.requestData(JsonModel.Request())).enqueue(QuestionnaireCallback(isFromOuter, this))
        } else {
            if (isFromOuter) {
                EventBus.getDefault().post("onQuestionnaireStatusChanged")
            }
        }
    }

    /**
     * Shows the bottom sheet whose confirmation runs PromptConfirmAction(this, 18). The dialog is
     * stored in currentDialog, and its dismissal goes to DismissListener(this, 1).
     */
    fun showClientPrompt() {
        val content = getString(R.string.dialog_biometric_prompt)
        val centerHint = getString(R.string.dialog_content_text_go_to_upload_profile_image)
        val dialog = DialogHelper.showBottomSheet(this, content, centerHint, PromptConfirmAction(this, 18), true, true, "client")
        dialog.setOnDismissListener(DismissListener(this, 1))
        currentDialog = dialog
    }

    /**
     * Starts the camera with EXTRA_OUTPUT set to the value from b_2.E. The result listener
     * receives that same value. Launch failures go to CaptureFailureListener(6).
     */
    fun launchImageCapture() {
        val file = b_2.E(this)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, file)
        ActivityLauncher.launch(this, captureIntent, LoginButtonClickListener(11, this, file))
            .onFailure(CaptureFailureListener(6))
    }

    /**
     * Each map key is a menu index written as a string. For example, key "2" retitles menu item 2
     * and loads its icon. A non-numeric key throws NumberFormatException, and an index outside the
     * menu throws. A null structure leaves titles and icons unchanged, but the listeners are still
     * attached.
     */
    fun updateBottomNavigation(structure: LinkedHashMap<String, JsonModel.AppStructureItem>?) {
        binding.apply {
            val bottomNavigationMenu = this.bottomNavigationView.menu
            structure?.forEach { (key, value) ->
                bottomNavigationMenu.getItem(key.toInt()).title = value.name
                try {
                    // Errors thrown while starting an icon load are ignored, so one bad icon does
                    // not stop the remaining items.
                    Glide.with(this.bottomNavigationView).load(value.icon).into(IconLoadListener(1, this, key))
                } catch (_: Exception) {

                }
            }

            // The first child of the bottom navigation view holds the item views. Each item gets
            // LongClickBlocker, and haptic feedback is turned off for it.
            val bottomNavigationView = this.bottomNavigationView.getChildAt(0)
            if (bottomNavigationView is ViewGroup) {
                for (i in 0 until bottomNavigationView.childCount) {
                    val item = bottomNavigationView.getChildAt(i)
                    item.setOnLongClickListener(LongClickBlocker())
                    item.isHapticFeedbackEnabled = false
                }
            }

            // Item selection is handled by BannerClickListener(7, this binding, this activity).
            // This is what the selectedItemId assignments in onEvent trigger.
            this.bottomNavigationView.setOnItemSelectedListener(BannerClickListener(7, this, this@MainActivity))

            // The five custom layouts get MenuIconListener in list order. For example,
            // layoutHomepage gets index 0 and layoutMyAccount gets index 4, each along with the
            // same structure.
            listOf(
                layoutHomepage,
                imageViewMine,
                layoutFund,
                layoutQuotes,
                layoutMyAccount
            ).forEachIndexed { i, linearLayout ->
                d_2.m(
                    linearLayout,
                    MenuIconListener(
                        structure,
                        i,
                        0,
                        this
                    )
                )
            }
        }
    }
}
