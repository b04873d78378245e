/*
 * Builds the login form, with a numeric account field, a password field, a switch, links and a
 * button bar whose first button submits. onCreate checks that every required view exists, then
 * hands the views to an ActivityMainBinding and attaches focus, text and click listeners. The text
 * watchers receive that binding, and updateButtonState recolours the submit button from the
 * current inputs. onStart records the screen change in the analytics tools through the shared
 * App.currentScreen.
 */
package com.jaltanor.android.ui.client

import analytics.AnalyticsTracker
import base.BaseActivity
import common.ActivityBinding
import databinding.ActivityMainBinding
import databinding.ToolbarBinding
import listener.LoginButtonClickListener
import listener.LoginClickListener
import listener.LoginFocusListener
import listener.LoginTextWatcher
import util.EventParams
import views.ViewFinder
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.umeng.analytics.MobclickAgent

class LoginActivity : BaseActivity() {

    lateinit var binding: ActivityMainBinding

    /**
     * The button is "enabled-looking" only when both strings are non-null and non-empty. The
     * drawable id kept in the button's tag lets the background be replaced only when the state
     * flips. For example, ("123", "") gives status false, the secondary shape; if the tag already
     * holds that id, nothing is reassigned.
     */
    fun updateButtonState(userName: String?, password: String?) {
        val status = !userName.isNullOrEmpty() && !password.isNullOrEmpty()
        if (((binding.buttonBar as ActivityBinding).first as AppCompatButton).tag != (if (status) R.drawable.shape_background_button_cornered_solid_primary else R.drawable.shape_background_button_cornered_solid_secondary)) {
            ((binding.buttonBar as ActivityBinding).first as AppCompatButton).background = ContextCompat.getDrawable(this, if (status) R.drawable.shape_background_button_cornered_solid_primary else R.drawable.shape_background_button_cornered_solid_secondary)
            ((binding.buttonBar as ActivityBinding).first as AppCompatButton).tag = if (status) R.drawable.shape_background_button_cornered_solid_primary else R.drawable.shape_background_button_cornered_solid_secondary
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_login, null, false)
        // Each lookup moves missingId forward first, so the thrown exception names the first
        // absent view in the order account, password, buttons, logo, scroll view, switch, toolbar,
        // bottom text, link, title.
        var missingId = R.id.et_account
        val accountInput = ViewFinder.findChildViewById(view, R.id.et_account) as EditText?
        if (accountInput != null) {
            missingId = R.id.et_password
            val passwordInput = ViewFinder.findChildViewById(view, R.id.et_password) as EditText?
            if (passwordInput != null) {
                missingId = R.id.layout_buttons
                val buttonView = ViewFinder.findChildViewById(view, R.id.layout_buttons)
                if (buttonView != null) {
                    val buttonBar = ActivityBinding.bind(buttonView)
                    missingId = R.id.iv_logo
                    // The logo, scroll view and title are only checked for presence; they are not
                    // stored in the binding.
                    if (ViewFinder.findChildViewById(view, R.id.iv_logo) as AppCompatImageView? != null) {
                        missingId = R.id.scroll_view
                        if (ViewFinder.findChildViewById(view, R.id.scroll_view) as NestedScrollView? != null) {
                            missingId = R.id.switch_login
                            val loginSwitch = ViewFinder.findChildViewById(view, R.id.switch_login) as SwitchCompat?
                            if (loginSwitch != null) {
                                missingId = R.id.toolbar
                                val toolbarView = ViewFinder.findChildViewById(view, R.id.toolbar)
                                if (toolbarView != null) {
                                    val toolbar = ToolbarBinding.bind(toolbarView)
                                    missingId = R.id.tv_bottom
                                    val bottomText = ViewFinder.findChildViewById(view, R.id.tv_bottom) as TextView?
                                    if (bottomText != null) {
                                        missingId = R.id.tv_link
                                        val linkText = ViewFinder.findChildViewById(view, R.id.tv_link) as TextView?
                                        if (linkText != null) {
                                            missingId = R.id.tv_title
                                            if (ViewFinder.findChildViewById(view, R.id.tv_title) as TextView? != null) {
                                                val root = view as RelativeLayout
                                                // The binding field must be assigned before the
                                                // listeners below are built, because the text
                                                // watchers and the button listener are given it.
                                                binding = ActivityMainBinding(root, accountInput, passwordInput, buttonBar, loginSwitch, toolbar, bottomText, linkText)
                                                setContentView(root)

                                                setToolbarTitle(binding.toolbar as ToolbarBinding, dark = true)
                                                setToolbarOptions(binding.toolbar as ToolbarBinding,
                                                    loginLock = true
                                                )

                                                val link = binding.linkText as TextView
                                                d_2.J(link)
                                                // The same LoginClickListener class is used here
                                                // with 0 and on the bottom text with 1.
                                                d_2.m(link, LoginClickListener(this, 0))
                                                (binding.accountInput as EditText).apply {
                                                    // The account field only takes numeric input.
                                                    inputType = InputType.TYPE_CLASS_NUMBER
                                                    // The focus and text listeners get 0 for the account
                                                    // field and 1 for the password field; the password
                                                    // field uses the same listener classes.
                                                    onFocusChangeListener = LoginFocusListener(this@LoginActivity, 0)
                                                    addTextChangedListener(LoginTextWatcher(this@LoginActivity, binding, 0))
                                                    d_2.H(this)
                                                }
                                                (binding.passwordInput as EditText).apply {
                                                    // The password variation is combined with the text
                                                    // class so the input is masked.
                                                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                                    onFocusChangeListener = LoginFocusListener(this@LoginActivity, 1)
                                                    addTextChangedListener(LoginTextWatcher(this@LoginActivity, binding, 1))
                                                }
                                                d_2.m(binding.bottomText as TextView, LoginClickListener(this, 1))
                                                (binding.loginSwitch as SwitchCompat).isChecked = true
                                                ((binding.buttonBar as ActivityBinding).first as AppCompatButton).apply {
                                                    text = getString(R.string.login)
                                                    // The submit listener receives the binding so it can
                                                    // read the form fields.
                                                    d_2.m(this, LoginButtonClickListener(2, binding, this@LoginActivity))
                                                }
                                                ((binding.buttonBar as ActivityBinding).second as AppCompatButton).visibility = View.GONE

                                                // Both inputs are empty at this point, so this
                                                // applies the secondary background and records it in
                                                // the tag.
                                                updateButtonState("", "")
                                                return
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the nested lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        // A new screen view is logged only when arriving from a different screen. Any non-empty
        // previous screen is ended in MobclickAgent first.
        if (App.currentScreen != "login") {
            App.currentScreen?.let {
                if (it.isNotEmpty()) {
                    MobclickAgent.onPageEnd(App.currentScreen)
                }
            }
            App.currentScreen = "login"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.bundleOf("screen_name", "login", "screen_class", "login"),
                "screen_view"
            )
            MobclickAgent.onPageStart(App.currentScreen)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
