/*
 * Lets the user enter a new password for one of three kinds picked by the "type" extra, and shows
 * the password rules for the server and investor kinds but hides them for the app password.
 * onCreate reads the type, sets the title and records a screen view when the screen changes, then
 * attaches focus listeners and text watchers (index 0 for the password field, 1 for the confirm
 * field) and a click listener on the primary button. checkPasswordRules colors each rule icon from
 * the current text and returns one combined verdict. updateButtonState turns that verdict and the
 * two field values into the primary button's background.
 */
package com.jaltanor.android.ui.client

import H.ContextCompat
import R4.ActivityPasswordEditBinding
import U4.BaseActivity
import V4.PasswordFocusListener
import V4.PasswordTextWatcher
import S4.ItemClickListener
import U4.DialogActionListener
import i5.DialogHelper
import N3.AnalyticsTracker
import x1.EventParams
import android.os.Bundle
import android.text.InputType
import android.view.View
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent
import java.util.regex.Pattern

class PasswordEditActivity : BaseActivity() {

    companion object {

        // Colors each rule icon and returns whether the new password meets every rule; the app password skips the check.
        fun checkPasswordRules(activity: PasswordEditActivity): Boolean {
            // The app password returns true before any icon is touched, so the icons keep whatever
            // colors they had; they are hidden for this type anyway.
            if (activity.type == "client_password") return true

            val b = activity.binding
            val password = b.passwordInput.text.toString()
            // Starts true and each failed rule clears it, and all five checks run rather than
            // stopping at the first failure, so every icon is recolored on each call.
            var isValid = true

            val length = password.length
            b.lengthIcon.apply {
                // The range is inclusive: 7 characters fails, 8 and 16 pass, and 17 fails.
                if (length in 8..16) setColorFilter(activity.getColor(R.color.color_success))
                else { setColorFilter(activity.getColor(R.color.color_danger)); isValid = false }
            }
            b.upperIcon.apply {
                // Pattern.matches must match the whole string, so the lookahead requires one A-Z
                // anywhere and ".+" consumes the rest; an empty password fails because ".+" needs
                // at least one character.
                if (Pattern.matches("^(?=.*[A-Z]).+\$", password)) setColorFilter(activity.getColor(R.color.color_success))
                else { setColorFilter(activity.getColor(R.color.color_danger)); isValid = false }
            }
            b.lowerIcon.apply {
                if (Pattern.matches("^(?=.*[a-z]).+\$", password)) setColorFilter(activity.getColor(R.color.color_success))
                else { setColorFilter(activity.getColor(R.color.color_danger)); isValid = false }
            }
            b.digitIcon.apply {
                if (Pattern.matches("^(?=.*[0-9]).+\$", password)) setColorFilter(activity.getColor(R.color.color_success))
                else { setColorFilter(activity.getColor(R.color.color_danger)); isValid = false }
            }
            b.specialIcon.apply {
                // "\$" is a literal dollar sign in Kotlin and "\\[" and "\\]" escape the brackets
                // inside the class, which also holds the curly quotes ” and ’; for example
                // "Abcdef1!" passes all five rules.
                if (Pattern.matches("^(?=.*[!@#\$%^&*()_+{}:”\"<>?\\[\\];’'./~`]).+\$", password)) setColorFilter(activity.getColor(R.color.color_success))
                else { setColorFilter(activity.getColor(R.color.color_danger)); isValid = false }
            }
            return isValid
        }
    }

    /**
     * Assigned in onCreate, and checkPasswordRules and updateButtonState read it, so calling
     * either before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityPasswordEditBinding

    /**
     * Stays empty until onCreate reads the extra. A value matching no branch leaves the title
     * unchanged and the rules container at its layout default.
     */
    var type = ""

    fun updateButtonState(oldPass: String?, pass: String?, rulesValid: Boolean) {
        // All three must hold. For example, ("abc", "", true) gives the dark background because
        // the second value is empty.
        val isValid = !oldPass.isNullOrEmpty() &&
                !pass.isNullOrEmpty() &&
                rulesValid

        val newBg = if (isValid) R.drawable.custom_button else R.drawable.custom_button_dark
        // The tag remembers the last drawable id applied, so the drawable is only reloaded when
        // the state flips; the tag starts null, so the first call always sets it.
        if (binding.buttons.primaryButton.tag != newBg) {
            binding.buttons.primaryButton.background = ContextCompat.getDrawable(this, newBg)
            binding.buttons.primaryButton.tag = newBg
        }
    }

    override fun onBackPressed() {
        // The user leaves at once only when both fields are empty; any typed text brings up a
        // confirm dialog first.
        if (binding.passwordInput.text.isNullOrEmpty() && binding.confirmInput.text.isNullOrEmpty()) {
            leaveScreen()
        } else {
            DialogHelper.showActionDialog(
                this, binding.rootLayout, "popup", JsonModel.ResponseActionDetails(
                    null,
                    getString(R.string.editPasswordBackDialog_content_1),
                    getString(R.string.editPasswordBackDialog_content_2),
                    getString(R.string.editPasswordBackDialog_positiveButtonContent),
                    getString(R.string.editPasswordBackDialog_negativeButtonContent),
                    2,
                ), DialogActionListener(this, 3)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPasswordEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(binding.toolbar, getString(R.string.setting))
        configureToolbar(binding.toolbar, true, true, false)

        val b = binding
        // Defaults to "" when the extra is missing, which matches no branch below.
        type = extras().getString("type", "")
        when (type) {
            "client_mt_password" -> {
                // Skipped when this screen name is already current. Otherwise it ends the previous
                // Umeng page, logs a screen_view event and starts the new page, the same sequence
                // the other two branches use.
                if (App.currentScreen != "settings_mt_password") {
                    if (!App.currentScreen.isNullOrEmpty()) { MobclickAgent.onPageEnd(App.currentScreen) }
                    App.currentScreen = "settings_mt_password"
                    AnalyticsTracker.get().logEvent(EventParams.bundleOf("screen_name", "settings_mt_password", "screen_class", "settings_mt_password"), "screen_view")
                    MobclickAgent.onPageStart(App.currentScreen)
                }

                binding.titleText.text = getString(R.string.serverPassword)
                b.rulesContainer.visibility = View.VISIBLE
            }

            "client_password" -> {
                if (App.currentScreen != "settings_password") {
                    if (!App.currentScreen.isNullOrEmpty()) { MobclickAgent.onPageEnd(App.currentScreen) }
                    App.currentScreen = "settings_password"
                    AnalyticsTracker.get().logEvent(EventParams.bundleOf("screen_name", "settings_password", "screen_class", "settings_password"), "screen_view")
                    MobclickAgent.onPageStart(App.currentScreen)
                }

                binding.titleText.text = getString(R.string.appPassword)
                // Only the app password changes the hint.
                b.passwordInput.hint = getString(R.string.enterLoginPassword)
                b.rulesContainer.visibility = View.GONE
            }

            "client_mt_investor_password" -> {
                if (App.currentScreen != "settings_investor_password") {
                    if (!App.currentScreen.isNullOrEmpty()) { MobclickAgent.onPageEnd(App.currentScreen) }
                    App.currentScreen = "settings_investor_password"
                    AnalyticsTracker.get().logEvent(EventParams.bundleOf("screen_name", "settings_investor_password", "screen_class", "settings_investor_password"), "screen_view")
                    MobclickAgent.onPageStart(App.currentScreen)
                }

                binding.titleText.text = getString(R.string.investorPassword)
                b.rulesContainer.visibility = View.VISIBLE
            }
        }

        b.passwordInput.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // The same index goes to the focus listener and the text watcher, so both can tell the
            // two fields apart.
            onFocusChangeListener = PasswordFocusListener(this@PasswordEditActivity, 0)
            addTextChangedListener(PasswordTextWatcher(this@PasswordEditActivity, b, 0))
            d_2.H(this)
        }

        b.confirmInput.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            onFocusChangeListener = PasswordFocusListener(this@PasswordEditActivity, 1)
            addTextChangedListener(PasswordTextWatcher(this@PasswordEditActivity, b, 1))
        }

        b.buttons.primaryButton.apply {
            text = getString(R.string.confirm2)
            d_2.m(this, ItemClickListener(this@PasswordEditActivity, 1))
        }
        b.buttons.secondaryButton.visibility = View.GONE

        // Empty values and false select the dark background and set the tag before any typing
        // happens.
        updateButtonState("", "", false)
    }
}
