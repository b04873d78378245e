/*
 * Runs a two-step withdrawal flow in one activity: an amount page and a confirm page, swapped by
 * showPage, with a single bottom button that advances. The request being built, the response
 * field, the current instance and whether the button may submit are static in the companion
 * object, shared beyond this class. onEvent re-checks the button when the string "onFieldUpdate"
 * arrives on EventBus. submitStep sends the request for the current page through ApiClient and
 * hands the reply to WithdrawAmountCallback or WithdrawConfirmCallback. Back on the confirm page
 * returns to the amount page, and back on the amount page closes.
 */
package com.jaltanor.android.ui.fund

import compat.ContextCompatHelper
import databinding.ConfirmBinding
import loading.LoadingDialogHolder
import base.BaseActivity
import funds.WithdrawAmountCallback
import funds.WithdrawAmountFragment
import funds.WithdrawConfirmCallback
import funds.WithdrawConfirmFragment

import android.os.Bundle
import android.view.View

import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView

import analytics.Analytics
import api.ApiClient

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WithdrawActivity : BaseActivity() {

    lateinit var binding: ConfirmBinding
    /**
     * Holds the simple class name of the page on screen. handleBack, submitStep and
     * refreshNextButton branch on it, and a null or unknown value makes the first two do nothing.
     */
    var currentPage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // instance and withdrawRequest are static, so each new activity replaces them and starts
        // with an empty request.
        instance = this
        withdrawRequest = JsonModel.ReqWithdrawAmount()

        binding = ConfirmBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(binding.toolbarContainer, getString(R.string.action_withdraw))
        setupBottomButton(binding.toolbarContainer, true, true, false)

        // Close Button
        com.bumptech.glide.d_2.m(binding.toolbarContainer.ivToolbarEnd) { handleBack() }

        // Next button
        binding.bottomCancelConfirmContainer.tvBottomCancel.run {
            // The cancel-styled button is reused as the Next/Confirm button, while the confirm
            // button is hidden.
            text = getString(R.string.next)
            com.bumptech.glide.d_2.m(this) { submitStep() }
        }
        binding.bottomCancelConfirmContainer.tvBottomConfirm.visibility = View.GONE

        // Starts on the amount page without animation; showPage also sets the button state.
        showPage(this, WithdrawAmountFragment::class.java.simpleName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(state: String) {
        // Any other string posted on the bus is ignored.
        if (state == "onFieldUpdate") {
            refreshNextButton()
        }
    }

    override fun onBackPressed() {
        handleBack()
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    fun handleBack() {
        if (currentPage == WithdrawAmountFragment::class.java.simpleName) {
            closePage()
        } else if (currentPage == WithdrawConfirmFragment::class.java.simpleName) {
            // Going back creates a new amount fragment with the reverse slide. The entered values
            // survive because withdrawRequest lives in the companion, not in the fragment.
            showPage(this, WithdrawAmountFragment::class.java.simpleName, withAnimation = false, backAnimation = true)
        }
    }

    fun submitStep() {
        // canSubmit reflects the last refreshNextButton call, so a tap while fields are incomplete
        // does nothing.
        if (!canSubmit) return

        if (currentPage == WithdrawAmountFragment::class.java.simpleName) {
            // On next step
            Analytics.trackEvent("withdraw_s2_next", 12, mapOf(
                "amount" to withdrawRequest?.withdrawal_request_amount
            ))

            // Show loading
            LoadingDialogHolder.getInstance().dialog?.dismiss()
            // Any open loading dialog is dismissed before the new one replaces it in the holder,
            // so only one is kept. Nothing in this method closes the new dialog afterwards.
            LoadingDialogHolder.getInstance().dialog = LoadingView(this)
            LoadingDialogHolder.getInstance().dialog?.show()

            val service = ApiClient.getService()
            withdrawRequest?.let {
                // The request is sent asynchronously, and its result goes to
                // WithdrawAmountCallback, which is given this activity.
                service.withdrawalDrawAmount(ApiClient.toRequestBody(it)).enqueue(WithdrawAmountCallback(this))
            }
        } else if (currentPage == WithdrawConfirmFragment::class.java.simpleName) {
            // The confirm step sends the same withdrawRequest object, this time to the confirm
            // endpoint.
            Analytics.trackEvent("withdraw_s3_conf", 14, null)

            // Show loading
            LoadingDialogHolder.getInstance().dialog?.dismiss()
            LoadingDialogHolder.getInstance().dialog = LoadingView(this)
            LoadingDialogHolder.getInstance().dialog?.show()

            val service = ApiClient.getService()
            withdrawRequest?.let {
                service.withdrawalDrawConfirm(ApiClient.toRequestBody(it)).enqueue(WithdrawConfirmCallback(this))
            }
        }
    }

    fun refreshNextButton() {
        // Any exception is swallowed, and canSubmit keeps whatever value it had been set to before
        // the throw.
        try {
            // canSubmit is reset first, so a page name that matches neither branch leaves the
            // button disabled.
            canSubmit = false
            if (currentPage == WithdrawAmountFragment::class.java.simpleName) {
                // The amount page needs both withdrawal_request_amount and method to be non-empty.
                // For example, amount "100" with an empty method stays disabled. The confirm page
                // can always submit.
                canSubmit = if ((withdrawRequest != null) && !withdrawRequest?.withdrawal_request_amount.isNullOrEmpty() && !withdrawRequest?.method.isNullOrEmpty()) {
                    true
                } else {
                    false
                }
            } else if (currentPage == WithdrawConfirmFragment::class.java.simpleName) {
                canSubmit = true
            }
            // The tag records the drawable last applied, so the background is reloaded only when
            // the state flips. The initial null tag differs from both ids, so the first call
            // always sets it.
            if (binding.bottomCancelConfirmContainer.tvBottomCancel.tag != if (canSubmit) R.drawable.button_primary else R.drawable.button_disabled) {
                binding.bottomCancelConfirmContainer.tvBottomCancel.background = ContextCompatHelper.getDrawable(this, if (canSubmit) R.drawable.button_primary else R.drawable.button_disabled)
                binding.bottomCancelConfirmContainer.tvBottomCancel.tag = if (canSubmit) R.drawable.button_primary else R.drawable.button_disabled
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    companion object {
        var instance: WithdrawActivity? = null
        var canSubmit = false
        var withdrawRequest: JsonModel.ReqWithdrawAmount? = null
        var withdrawResponse: JsonModel.ResWithdrawAmount? = null

        /**
         * Records the page before refreshNextButton runs, because that method branches on
         * currentPage. withAnimation takes priority over backAnimation. An unknown fragmentName
         * only updates currentPage and begins a transaction that is never committed.
         */
        fun showPage(activity: WithdrawActivity, fragmentName: String, withAnimation : Boolean = false, backAnimation : Boolean = false) {
            activity.currentPage = fragmentName
            val transaction = activity.supportFragmentManager.beginTransaction()
            if (withAnimation) {
                transaction.setCustomAnimations(R.anim.anim_right_in, R.anim.anim_left_out)
            } else if (backAnimation) {
                transaction.setCustomAnimations(R.anim.anim_left_in, R.anim.anim_right_out)
            }
            when (fragmentName) {
                WithdrawAmountFragment::class.java.simpleName -> {
                    activity.binding.bottomCancelConfirmContainer.tvBottomCancel.text = activity.getString(R.string.next)
                    transaction.d(WithdrawAmountFragment())
                    // commitAllowingStateLoss lets the swap go through even after the activity's
                    // state is saved, for example when called from an API callback. The swap can
                    // then be lost if the state is restored.
                    transaction.commitAllowingStateLoss()
                    activity.refreshNextButton()
                }
                WithdrawConfirmFragment::class.java.simpleName -> {
                    // The button label follows the page: Next on the amount page, Confirm here.
                    activity.binding.bottomCancelConfirmContainer.tvBottomCancel.text = activity.getString(R.string.confirm)
                    transaction.d(WithdrawConfirmFragment())
                    transaction.commitAllowingStateLoss()
                    activity.refreshNextButton()
                }
            }
        }
    }
}
