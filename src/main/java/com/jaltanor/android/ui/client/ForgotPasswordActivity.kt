/*
 * Runs a two-field form (account and password) whose rules depend on the "type" extra read in
 * onCreate. For "client", an extra field group is shown and savedInput also counts toward the form
 * being filled. Listeners attached to the inputs report edits through TextWatcherHandler, and
 * updateSubmitButton swaps the continue button's drawable to match. onStart records the screen in
 * analytics under a name chosen by type. onBackPressed asks for confirmation through
 * showExitDialog whenever anything has been entered, and otherwise calls closePage.
 */
package com.jaltanor.android.ui.client

import H.ContextCompatHelper
import R4.ActivityMainBinding
import U4.BaseActivity
import V4.ClickHandler
import V4.FocusChangeHandler
import V4.TextWatcherHandler
import V4.DialogActionCallback
import android.os.Bundle
import android.text.InputType
import android.view.View
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent
import i5.DialogHelper
import x1.EventParams
import N3.AnalyticsTracker

class ForgotPasswordActivity : BaseActivity() {

    companion object { const val DEFAULT_STATE = 0 }

    lateinit var binding: ActivityMainBinding
    /**
     * Read from the extras in onCreate but not used elsewhere in this class.
     */
    var previousPage: String? = null
    /**
     * Only "client" and "mt5" get screen tracking and exit prompts; any other value, including
     * null, gets neither.
     */
    var type: String? = null
    /**
     * Counts toward the enabled state and the exit prompt only when type is "client".
     */
    var savedInput: String? = null

    /**
     * Enabled requires a non-empty account and password, plus savedInput for "client". For
     * example, with type "mt5", account "123" and password "" the disabled drawable is chosen.
     */
    fun updateSubmitButton(account: String?, password: String?) {
        val enabled = if (type == "client") {
            !account.isNullOrEmpty() && !password.isNullOrEmpty() && !savedInput.isNullOrEmpty()
        } else !account.isNullOrEmpty() && !password.isNullOrEmpty()
        val states: Int = if (enabled) R.drawable.button_main_enable else R.drawable.button_main_disable
        // The tag caches the last applied drawable id, so the background is only replaced on a
        // change; the first call always applies it because the tag starts unset.
        if (binding.buttons.primaryButton.tag != states) {
            binding.buttons.primaryButton.background = ContextCompatHelper.getDrawable(this, states)
            binding.buttons.primaryButton.tag = states
        }
    }

    fun showExitDialog() {
        val b = binding
        // Cancel is passed as the default button and exit as the alternate; DialogActionCallback
        // with index 0 receives the choice.
        DialogHelper.alertActionPrompt(
            this,
            b.root,
            "popup",
            JsonModel.ResponseActionDetails(
                type = null,
                title = getString(R.string.popup_exit),
                text = getString(R.string.popup_exit_content),
                default_button_title = getString(R.string.text_cancel),
                alternate_button_title = getString(R.string.text_exit),
                2,
            ),
            DialogActionCallback(this, 0)
        )
    }

    override fun onBackPressed() {
        val b = binding
        // The checks run in order and the first non-empty value shows the dialog and returns, so
        // closePage is skipped.
        if (type == "client") {
            val account = b.accountInput
            val password = b.passwordInput
            if (!account.text.isNullOrEmpty()) { showExitDialog(); return }
            if (!password.text.isNullOrEmpty()) { showExitDialog(); return }
            if (!savedInput.isNullOrEmpty()) { showExitDialog(); return }
        }
        // savedInput is not checked here, so with type "mt5" and both inputs empty the page closes
        // even if savedInput is set.
        if (type == "mt5") {
            val account = b.accountInput
            val password = b.passwordInput
            if (!account.text.isNullOrEmpty()) {
                showExitDialog()
                return
            }
            if (!password.text.isNullOrEmpty()) {
                showExitDialog()
                return
            }
        }
        closePage()
    }

    override fun onStart() {
        super.onStart()
        if (type == "client") {
            // The guard stops a repeated screen_view when the activity restarts while already
            // current.
            if (App.currentPage != "forgot_password") {
                if (!App.currentPage.isNullOrEmpty()) {
                    // Must run before currentPage is overwritten so the previous page is the one
                    // ended.
                    MobclickAgent.onPageEnd(App.currentPage)
                }
                App.currentPage = "forgot_password"
                AnalyticsTracker.instance().track(EventParams.of(
                    "screen_name", "forgot_password",
                    "screen_class", "forgot_password",
                ), "screen_view")
                MobclickAgent.onPageStart("forgot_password")
            }
        } else if (type == "mt5") {
            if (App.currentPage != "forgot_mt_password") {
                if (!App.currentPage.isNullOrEmpty()) {
                    MobclickAgent.onPageEnd(App.currentPage)
                }
                App.currentPage = "forgot_mt_password"
                AnalyticsTracker.instance().track(EventParams.of(
                    "screen_name", "forgot_mt_password",
                    "screen_class", "forgot_mt_password",
                ), "screen_view")
                MobclickAgent.onPageStart("forgot_mt_password")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // type has to be read before the binding is set up, because the title, field visibility
        // and button rules all depend on it.
        previousPage = extras().getString("previousPage")
        type = extras().getString("type")
        binding = ActivityMainBinding.inflate(layoutInflater)
        binding.also {
            setContentView(it.root)
            // Any type other than "client", including null, gets the _01 title.
            setupToolbar(this, toolbar = it.toolbar, title = getString(if (type == "client") R.string.forgot_password_title else R.string.forgot_password_title_01))
            setupNavigation(this, it.toolbar, isBackEnable = true, isCloseEnable = true, isFinishActivity = false, isHomeMenuEnable = false)
            it.accountInput.apply {
                // Restricts the account field to digits.
                inputType = InputType.TYPE_CLASS_NUMBER
                // The same handler classes serve both inputs, told apart by index 0 or 1.
                onFocusChangeListener = FocusChangeHandler(this@ForgotPasswordActivity, 0)
                addTextChangedListener(TextWatcherHandler(this@ForgotPasswordActivity, it, 0))
                com.bumptech.glide.d_2.H(this)
            }
            it.passwordInput.apply {
                // Masks the password while typing.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                onFocusChangeListener = FocusChangeHandler(this@ForgotPasswordActivity, 1)
                addTextChangedListener(TextWatcherHandler(this@ForgotPasswordActivity, it, 1))
            }
            it.clientFields.visibility = if (type == "client") View.VISIBLE else View.GONE
            com.bumptech.glide.d_2.m(it.linkOne, ClickHandler(this, it, 0))
            com.bumptech.glide.d_2.m(it.linkTwo, ClickHandler(this, it, 1))
            it.buttons.primaryButton.also { v ->
                v.text = getString(R.string.common_continue)
                com.bumptech.glide.d_2.m(v, ClickHandler(it, this))
            }
            it.buttons.secondaryButton.visibility = View.GONE
            // With null inputs this always picks the disabled drawable and sets the initial tag.
            updateSubmitButton(null, null)
        }
    }

}
