/*
 * Shows a camera code-scanning screen for registration and sends a token to a verify request.
 * onCreate inflates and binds the layout, sets up the CodeScanner on its view, the primary button
 * and an activity-result launcher. It must finish before the lifecycle methods use scanner.
 * onStart records the screen view for analytics and calls startScanning, which either asks for the
 * camera permission or calls the scanner. onResume and onPause also call the scanner, onResume
 * only while the camera permission is held. verifyToken makes the same scanner call as onPause,
 * then posts the token and hands the reply to TokenVerifyCallback.
 */
package com.jaltanor.android.ui.register

import analytics.AnalyticsTracker
import api.ApiClient
import base.BaseActivity
import bindings.ActivityBinding
import bindings.AreaChartEditorAddBinding
import listeners.ItemClickListener
import params.EventParams
import registerflow.PermissionResultCallback
import registerflow.ScannerCallback
import registerflow.TokenVerifyCallback
import views.ToolbarBinding
import viewutils.ViewLookup

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.X_2

import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.bumptech.glide.d_2
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.model.JsonModel
import com.umeng.analytics.MobclickAgent

class RegisterScannerActivity : BaseActivity() {

    lateinit var binding: AreaChartEditorAddBinding
    /**
     * Null until onCreate gets past all its view checks, so every later use goes through a safe
     * call.
     */
    var scanner: CodeScanner? = null
    lateinit var scanLauncher: ActivityResultLauncher<*>

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131492918, null, false)
        // Id of the first required child view that could not be found
        var missingId = 2131296738
        // Each lookup first sets missingId to the id it is about to search for, so the throw below
        // names the first absent view; e.g. buttons found but the relative layout missing leaves
        // missingId at 2131296929.
        val buttonsView = ViewLookup.findChildViewById(view, 2131296738)
        if (buttonsView != null) {
            val buttons = ActivityBinding.bind(buttonsView)
            missingId = 2131296929
            if ((ViewLookup.findChildViewById(view, 2131296929) as RelativeLayout?) != null) {
                missingId = 2131297163
                val scannerView = ViewLookup.findChildViewById(view, 2131297163) as CodeScannerView?
                if (scannerView != null) {
                    missingId = 2131297287
                    val toolbarView = ViewLookup.findChildViewById(view, 2131297287)
                    if (toolbarView != null) {
                        val toolbar = ToolbarBinding.bind(toolbarView)
                        val layout = view as RelativeLayout
                        binding = AreaChartEditorAddBinding(layout, buttons, scannerView, toolbar, 12)
                        setContentView(layout)
                        setToolbarTitle(binding.toolbar as ToolbarBinding, getString(R.string.register_scan_desc))
                        setupToolbar(
                            binding.toolbar as ToolbarBinding,
                            enableTitle = true,
                            enableMenu = false
                        )
                        scanner = CodeScanner(this, binding.scannerView as CodeScannerView)
                        with(scanner!!) {
                            h()
                            l(CodeScanner.H)
                            g()
                            F = 1
                            e(true)
                            j(false)
                            // Two separate ScannerCallback instances, both built on this activity,
                            // are handed to the scanner: one through i and one through the field
                            // p.
                            i(ScannerCallback(this@RegisterScannerActivity))
                            p = ScannerCallback(this@RegisterScannerActivity)
                        }
                        val activityBinding = binding.activityBinding as ActivityBinding
                        (activityBinding.primaryButton as AppCompatButton).text = getString(R.string.scan_qr_code)
                        // Clicks on the primary button go to an ItemClickListener built with this
                        // activity and the value 10; the secondary view is then hidden, so only
                        // one button shows.
                        d_2.m(activityBinding.primaryButton as AppCompatButton, ItemClickListener(this, 10))
                        (activityBinding.secondaryView as AppCompatButton).visibility = View.GONE
                        // Registered here in onCreate because androidx requires result launchers
                        // to be registered before the activity is started.
                        scanLauncher = registerForActivityResult(X_2(3), ScannerCallback(this))
                        return
                    }
                }
            }
        }
        // Reached only when one of the lookups above returns null; getResourceName turns missingId
        // into its resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        // Analytics switch only when the current screen changes, so a repeated onStart on this
        // screen logs nothing new; the previous page is ended first if one was recorded.
        if (App.currentScreen != "register_qr") {
            val previousScreen = App.currentScreen
            if (!previousScreen.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentScreen)
            }
            App.currentScreen = "register_qr"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.bundleOf("screen_name", "register_qr", "screen_class", "register_qr"),
                "screen_view"
            )
            MobclickAgent.onPageStart("register_qr")
        }
        // Runs on every start, not only the first, so the camera permission is checked again each
        // time the activity becomes visible.
        startScanning()
    }

    override fun onPause() {
        super.onPause()
        scanner?.b()
    }

    override fun onResume() {
        super.onResume()
        // Guarded so the scanner is only called once the camera permission requested in
        // startScanning has been granted.
        if (AreaChartEditorAddBinding.hasPermissions(this, arrayOf(Manifest.permission.CAMERA))) {
            scanner?.m()
        }
    }

    /**
     * Wraps the token in ReqRegisterTokenVerify, builds the body through ApiClient and enqueues
     * the call asynchronously; TokenVerifyCallback gets both this activity and the token.
     */
    fun verifyToken(token: String) {
        scanner?.b()
        val req = JsonModel.ReqRegisterTokenVerify(token)
        val body = ApiClient.buildRequest(req)
        ApiClient.service(null).applyTokenVerify(body).enqueue(TokenVerifyCallback(this, token))
    }

    fun startScanning() {
        if (!AreaChartEditorAddBinding.hasPermissions(this, arrayOf(Manifest.permission.CAMERA))) {
            // The time of the request is passed to PermissionResultCallback together with this
            // activity.
            val requestTime = EventParams.timestamp()
            val permissionRequest = AreaChartEditorAddBinding(this)
            permissionRequest.setPermissions(arrayOf(Manifest.permission.CAMERA))
            permissionRequest.request(PermissionResultCallback(this, requestTime))
        } else {
            scanner?.m()
        }
    }
}
