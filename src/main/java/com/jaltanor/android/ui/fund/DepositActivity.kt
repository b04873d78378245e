/*
 * Runs a multi-step deposit as fragments swapped into one container, in the order amount, then
 * gateway, then offline receipt or confirm. currentFragmentTag records the step on screen. Back
 * handling, the confirm button's enabled state and submitPayment all switch on that tag. The
 * request, gateway list, mode and proceed flag live in the companion, so fragments and callbacks
 * can share them. onCreate resets part of that state and opens the amount step, and EventBus
 * "onFieldUpdate" events recompute whether the button may proceed.
 */
package com.jaltanor.android.ui.fund

import B0.ActivityBinding
import R4.ConfirmBinding
import R4.ToolbarBinding

import U4.BaseActivity

import X4.DepositAmountCallback
import X4.DepositAmountFragment
import X4.DepositClickListener
import X4.DepositConfirmCallback
import X4.DepositConfirmFragment
import X4.DepositGatewayCallback
import X4.DepositGatewayFragment
import X4.DepositOfflineFragment
import X4.DepositReceiptCallback

import H.ContextCompatHelper
import J7.ViewBindingUtils

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.ViewClickHelper
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.ui.widget.LoadingView

import i5.Analytics
import j5.ApiClient
import Q4.LoadingDialogHolder

import u7.Subscribe

import org.greenrobot.eventbus.ThreadMode

class DepositActivity : BaseActivity() {
    lateinit var binding: ConfirmBinding
    /**
     * Holds the simple class name of the step on screen. It is set only by showFragment, and it
     * stays null until the first showFragment call.
     */
    var currentFragmentTag: String? = null
    var pendingTag: String? = null

    // ── Back ─────────────────────────────────────────────────────────

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Each step goes back one step with the reverse slide, and the amount step leaves the
     * activity. From confirm, depositMode picks the previous step. If the mode is null or an
     * unknown value, or no tag matches, nothing happens.
     */
    fun handleBack() {
        when {
            currentFragmentTag == DepositAmountFragment::class.java.simpleName ->
                exitActivity()
            currentFragmentTag == DepositGatewayFragment::class.java.simpleName ->
                showFragment(this, DepositAmountFragment::class.java.simpleName, slideBack = true)
            currentFragmentTag == DepositOfflineFragment::class.java.simpleName ->
                showFragment(this, DepositGatewayFragment::class.java.simpleName, slideBack = true)
            currentFragmentTag == DepositConfirmFragment::class.java.simpleName ->
                when (depositMode) {
                    "online"  -> showFragment(this, DepositGatewayFragment::class.java.simpleName, slideBack = true)
                    "offline" -> showFragment(this, DepositOfflineFragment::class.java.simpleName, slideBack = true)
                }
        }
    }

    /**
     * When allowed, it logs a step event, shows a loading dialog and posts depositRequest to the
     * endpoint for the current step. That step's callback handles the reply.
     */
    fun submitPayment() {
        if (!canProceed) return

        when (currentFragmentTag) {
            DepositAmountFragment::class.java.simpleName -> {
                Analytics.logEvent("deposit_s1_next", mapOf("currency" to depositRequest?.deposit_currency, "amount" to depositRequest?.deposit_request_amount))

                LoadingDialogHolder.getInstance().dialog?.dismiss()
                LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                LoadingDialogHolder.getInstance().dialog?.show()

                val service = ApiClient.service()
                depositRequest?.let {
                    service.depositPayAmount(ApiClient.toRequestBody(it))
                        .enqueue(DepositAmountCallback(this))
                }
            }
            DepositGatewayFragment::class.java.simpleName -> {
                // With duplicate setting_id values the last match wins. If there is no match or no
                // gateway list, an empty label is logged.
                val gateway = gateways?.lastOrNull {
                    it.setting_id == depositRequest?.setting_id
                }?.deposit_gateway_label ?: ""

                Analytics.logEvent("deposit_s2_next", mapOf("gateway" to gateway))

                LoadingDialogHolder.getInstance().dialog?.dismiss()
                LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                LoadingDialogHolder.getInstance().dialog?.show()

                val service = ApiClient.service()
                depositRequest?.let {
                    service.depositPayGateway(ApiClient.toRequestBody(it))
                        .enqueue(DepositGatewayCallback(this))
                }
            }
            DepositOfflineFragment::class.java.simpleName -> {
                Analytics.logEvent("deposit_s3_offln_next")

                LoadingDialogHolder.getInstance().dialog?.dismiss()
                LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                LoadingDialogHolder.getInstance().dialog?.show()

                val service = ApiClient.service()
                depositRequest?.let {
                    service.depositPayReceipt(ApiClient.toRequestBody(it))
                        .enqueue(DepositReceiptCallback(this))
                }
            }
            DepositConfirmFragment::class.java.simpleName -> {
              // Only "online" and "offline" log an event, but the confirm request is sent for any
              // mode.
              when (depositMode) {
                  "online" ->Analytics.logEvent("deposit_s3_next")
                  "offline" ->Analytics.logEvent("deposit_s4_offln_conf")
              }

                LoadingDialogHolder.getInstance().dialog?.dismiss()
                LoadingDialogHolder.getInstance().dialog = LoadingView(this)
                LoadingDialogHolder.getInstance().dialog?.show()

                val service = ApiClient.service()
                depositRequest?.let {
                    service.depositPayConfirm(ApiClient.toRequestBody(it))
                        .enqueue(DepositConfirmCallback(this))
                }
            }
        }
    }

    /**
     * Sets canProceed for the current step and swaps the button background. For example, with
     * currency "USD" and an empty amount on the amount step, the result is false and the disabled
     * ripple is shown.
     */
    fun refreshButtonState() {
        try {
            canProceed = when (currentFragmentTag) {
                DepositAmountFragment::class.java.simpleName ->
                    depositRequest?.deposit_currency?.isNotEmpty() == true
                            && depositRequest?.deposit_request_amount?.isNotEmpty() == true
                DepositGatewayFragment::class.java.simpleName ->
                    true
                DepositOfflineFragment::class.java.simpleName ->
                    depositRequest?.offline_receipt?.isNotEmpty() == true
                DepositConfirmFragment::class.java.simpleName ->
                    true
                else -> false
            }
            val drawable = if (canProceed) R.drawable.ripple_confirm else R.drawable.ripple_confirm_disabled

            // The button tag caches the last drawable id, so the background is only reloaded when
            // the state flips. A null tag means the first call always sets it.
            if ((binding.buttons.second as AppCompatButton).tag != drawable) {
                (binding.buttons.second as AppCompatButton).background = ContextCompatHelper.getDrawable(this, drawable)
                (binding.buttons.second as AppCompatButton).tag = drawable
            }
        } catch (ignored: Exception) {
        }
    }


    /**
     * This state is static, so it outlives any single activity, and onCreate resets only part of
     * it.
     */
    companion object {
        var instance: DepositActivity? = null

        /**
         * Sets the tag, then picks an animation (slideForward wins if both flags are set). It sets
         * the button text, replaces the container and recomputes the button state.
         */
        fun showFragment(activity: DepositActivity, tag: String, slideForward: Boolean = false, slideBack: Boolean = false) {
            activity.currentFragmentTag = tag
            activity.supportFragmentManager.beginTransaction().also {
                when {
                    slideForward -> it.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    slideBack    -> it.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                when (tag) {
                    DepositAmountFragment::class.java.simpleName -> {
                        (activity.binding.buttons.second as AppCompatButton).text = activity.getString(R.string.txt_deposit_amount_step1)
                        // The argument is true unless only slideBack is set. For example, the
                        // first call (false, false) gives true, and a back navigation from the
                        // gateway step (false, true) gives false.
                        it.replace(2131296740, DepositAmountFragment(slideForward || !slideBack))
                    }
                    DepositGatewayFragment::class.java.simpleName -> {
                        (activity.binding.buttons.second as AppCompatButton).text = activity.getString(R.string.txt_deposit_amount_step1)
                        it.replace(2131296740, DepositGatewayFragment())
                    }
                    DepositOfflineFragment::class.java.simpleName -> {
                        (activity.binding.buttons.second as AppCompatButton).text = activity.getString(R.string.txt_deposit_amount_step1)
                        it.replace(2131296740, DepositOfflineFragment())
                    }
                    DepositConfirmFragment::class.java.simpleName -> {
                        (activity.binding.buttons.second as AppCompatButton).text = if (depositMode == "online") activity.getString(R.string.txt_deposit_amount_step1)
                        else activity.getString(R.string.txt_gateway_offln)

                        it.replace(2131296740, DepositConfirmFragment())
                    }
                    else -> return
                }
                // Allowing state loss lets the switch commit even after the activity state has
                // been saved.
                it.commitAllowingStateLoss()
            }
            activity.refreshButtonState()
        }


        /**
         * Searched in submitPayment to find the label of the chosen gateway.
         */
        var gateways: ArrayList<JsonModel.DepositGateway>? = null
        var gatewayResponse: JsonModel.ResDepositGateway? = null
        /**
         * The single request body sent at every step, and checked for currency, amount and receipt
         * to enable the button.
         */
        var depositRequest: JsonModel.ReqDepositPay? = null
        var savedItems: ArrayList<Any?>? = null
        var receiptBitmap: Bitmap? = null
        /**
         * "online" or "offline"; it chooses the back target, the confirm event and the confirm
         * button text.
         */
        var depositMode: String? = null
        /**
         * Gates submitPayment and is recomputed only by refreshButtonState.
         */
        var canProceed = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // A fresh request and a cleared bitmap and mode keep a new activity from reusing an
        // earlier deposit's input.
        depositRequest = JsonModel.ReqDepositPay()
        receiptBitmap = null
        depositMode = null

        val view = layoutInflater.inflate(2131492898, null, false)
        var missingId = 2131296738
        val buttonBarView = ViewBindingUtils.findChildViewById(view, 2131296738)
        if (buttonBarView != null) {
            val buttonBar = ActivityBinding.bind(buttonBarView)
            missingId = 2131296740
            if ((ViewBindingUtils.findChildViewById(view, 2131296740) as FrameLayout?) != null) {
                missingId = 2131297287
                val toolbarView = ViewBindingUtils.findChildViewById(view, 2131297287)
                if (toolbarView != null) {
                    val toolbar = ToolbarBinding.bind(toolbarView)
                    val layout = view as RelativeLayout
                    binding = ConfirmBinding(layout, buttonBar, toolbar)
                    setContentView(layout)

                    setupToolbar(binding.toolbar, getString(R.string.txt_header_deposit))
                    setupStatusBar(binding.toolbar, true, true, false)
                    // The toolbar back button and the confirm button share the listener class,
                    // with codes 0 and 1.
                    ViewClickHelper.setClickListener(binding.toolbar.backButton as AppCompatImageView, DepositClickListener(this, 0))

                    val buttons = binding.buttons
                    val next = buttons.second as AppCompatButton
                    next.text = getString(R.string.txt_deposit_amount_step1)
                    ViewClickHelper.setClickListener(next, DepositClickListener(this, 1))
                    (buttons.third as AppCompatButton).visibility = View.GONE

                    // This must follow the binding assignment, because showFragment ends in
                    // refreshButtonState, which reads binding.
                    showFragment(this, DepositAmountFragment::class.java.simpleName)
                    return
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Runs on the main thread for String events; only "onFieldUpdate" triggers a recompute.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEvent(state: String) {
        if ("onFieldUpdate" == state) { refreshButtonState() }
    }

    override fun onDestroy() {
        // The identity check leaves a newer registered instance in place.
        if (instance === this) instance = null
        super.onDestroy()
    }


}
