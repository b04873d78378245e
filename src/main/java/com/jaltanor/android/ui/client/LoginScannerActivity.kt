/*
 * Shows a QR code scanner for logging in. onCreate binds the scanner view and toolbar and
 * configures a CodeScanner whose results go to ScannerResultListener. onStart logs the screen and
 * then checks camera permission: it requests the permission if needed, otherwise it calls the
 * scanner directly. onPause calls the scanner again. The companion keeps a reference to the
 * activity.
 */
package com.jaltanor.android.ui.client

import analytics.AnalyticsTracker
import base.BaseActivity
import common.ActivityBinding
import common.PermissionHelper
import databinding.ToolbarBinding
import listener.PermissionResultListener
import listener.ScannerResultListener
import util.EventParams
import views.ViewFinder
import android.Manifest
import android.os.Bundle
import android.widget.RelativeLayout
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.umeng.analytics.MobclickAgent

class LoginScannerActivity : BaseActivity() {

    lateinit var binding: ActivityBinding

    var codeScanner: CodeScanner? = null

    /**
     * When the camera permission is missing, the request is made with a timestamp taken just
     * before it, which is passed to the result listener. When the permission is already granted,
     * the scanner is called immediately.
     */
    fun requestCameraPermission() {
        if (!PermissionHelper.isGranted(this, arrayOf(Manifest.permission.CAMERA))) {
            val requestTime = EventParams.timestamp()
            val helper = PermissionHelper(this)
            helper.permission(arrayOf(Manifest.permission.CAMERA))
            helper.request(PermissionResultListener(this, requestTime))
        } else {
            codeScanner?.m()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // instance points at the most recently created scanner activity.
        instance = this
        val view = layoutInflater.inflate(R.layout.activity_login_scanner, null, false)
        // missingId is advanced before each lookup so the exception names the first absent view:
        // scanner layout, then scanner view, then toolbar.
        var missingId = R.id.layout_scanner
        // The scanner layout is only checked for presence; it is not stored.
        if (ViewFinder.findChildViewById(view, R.id.layout_scanner) as RelativeLayout? != null) {
            missingId = R.id.scanner_view
            val scannerView = ViewFinder.findChildViewById(view, R.id.scanner_view) as CodeScannerView?
            if (scannerView != null) {
                missingId = R.id.toolbar
                val toolbarView = ViewFinder.findChildViewById(view, R.id.toolbar)
                if (toolbarView != null) {
                    val toolbar = ToolbarBinding.bind(toolbarView)
                    val root = view as RelativeLayout
                    // Slot second holds the CodeScannerView and third the toolbar binding, which
                    // the casts below rely on.
                    binding = ActivityBinding(root, scannerView, toolbar, 11)
                    setContentView(root)

                    setToolbarTitle(binding.third as ToolbarBinding, getString(R.string.qr_code))
                    setToolbarOptions(binding.third as ToolbarBinding,
                        invisible = true,
                        visibility = true
                    )

                    codeScanner = CodeScanner(this@LoginScannerActivity, binding.second as CodeScannerView).apply {
                        h()
                        l(CodeScanner.H)
                        g()
                        F = 1
                        e(true)
                        j(false)
                        // Two separate ScannerResultListener instances are created, one passed to
                        // i and one assigned to p.
                        i(ScannerResultListener(this@LoginScannerActivity))
                        p = ScannerResultListener(this@LoginScannerActivity)
                    }
                    return
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()
        if (App.currentScreen != "qrcode") {
            App.currentScreen?.let {
                if (it.isNotEmpty()) {
                    MobclickAgent.onPageEnd(App.currentScreen)
                }
            }
            App.currentScreen = "qrcode"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.bundleOf("screen_name", "qrcode", "screen_class", "qrcode"),
                "screen_view"
            )
            MobclickAgent.onPageStart(App.currentScreen)
        }
        // Runs on every start, after the screen logging, so the permission check is repeated each
        // time the activity becomes visible again.
        requestCameraPermission()
    }

    override fun onPause() {
        super.onPause()
        codeScanner?.b()
    }

    companion object {
        var instance: LoginScannerActivity? = null
    }
}
