/*
 * Shows one mailbox message, whose ids and date arrive as intent extras. Its HTML body is fetched
 * from the server, decrypted and rendered in a web view. A loading overlay covers the page from
 * start-up until the web view finishes loading, or until the request fails. Three buttons each
 * send one action for this message: toggle read, toggle bookmark, or delete. A successful toggle
 * flips the matching local flag and redraws the hint marker. A successful delete closes the page.
 * Server error statuses open an error dialog, and network failures are posted on the event bus as
 * "onApiFailure".
 */
package com.jaltanor.android.controller.activity.inbox

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.ext.toDpInPx
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.TransitionUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import kotlinx.android.synthetic.main.activity_mailbox_detail.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MailboxDetailActivity : BaseActivity() {
    /**
     * Sent as the only id in every request from this screen; it stays empty if the extra is
     * missing.
     */
    private var messageId: String = ""
    private var datetime: String = ""
    /**
     * Starts from the "bookmark" extra (0 when absent); 1 means bookmarked, and hintUpdate flips
     * it between 0 and 1 after each successful bookmark toggle.
     */
    private var bookmark: Int = 0
    /**
     * Not read from the intent: the message counts as read (1) on opening, and only a successful
     * read toggle changes it, through hintUpdate.
     */
    private var read: Int = 1

    override fun getLayoutResId(): Int? {
        return R.layout.activity_mailbox_detail
    }

    override fun initContent(savedInstanceState: Bundle?) {

        // Nav bar
        initNavBarStatus(true, false, true)
        setAppTitle(getString(R.string.mailbox))

        // Start loading
        LoadingUtils.show(this)

        messageId = intent.getStringExtra("message_id") ?: ""
        datetime = intent.getStringExtra("datetime") ?: ""
        bookmark = intent.getIntExtra("bookmark", 0)

        // Kept hidden until onPageFinished, so the date and buttons are not shown around an empty
        // web view.
        scrollView.visibility = View.GONE
        tv_datetime.text = datetime

        // Server request
        requestServer()

        iv_backToTop.clickWithTrigger {
            scrollView.smoothScrollTo(0, 0);
        }


        // Tag
        hintUpdate()

        iv_unread.setOnClickListener { setStatus(read = 1) }
        iv_tag.setOnClickListener { setStatus(bookmark = 1) }
        iv_bin.setOnClickListener { setStatus(bin = 1) }
    }

    /**
     * Server request
     */
    private fun requestServer() {
        // Loading stays on after a successful response; it is hidden in the web view's
        // onPageFinished, not here.
        val data = APIUtils.postData(
            JsonModel.ViewClientMessage(messageId = messageId)
        )
        val call = APIUtils.apiService.viewClientMessage(data)
        call.enqueue(object : Callback<JsonModel.ResponseData> {
            override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                LoadingUtils.hide()
                // API failure
                EventBus.getDefault().post("onApiFailure")
            }

            override fun onResponse(
                call: Call<JsonModel.ResponseData>,
                response: Response<JsonModel.ResponseData>
            ) {
                // Status 0 is success. Carriage returns and line feeds are stripped from the
                // decrypted result before it is loaded; a null result loads an empty page. Any
                // other status only hides loading, so the content stays hidden.
                if (response.body()?.status == 0) {
                    // Successful response, line breaks removed
                    val responseBody: String? =
                        (EncryptUtil.responseDecrypt(
                            response,
                            JsonModel.ViewClientMessageResponse::class.java
                        ))?.result?.replace("\n", "")
                            ?.replace("\r", "")

                    // Init web view
                    initWebView(responseBody ?: "")

                } else LoadingUtils.hide()
            }
        })
    }

    /**
     * Server update request
     */
    private fun setStatus(read: Int = 0, bookmark: Int = 0, bin: Int = 0) {

        // Loading
        LoadingUtils.show(this)

        // One payload serves all three actions. The flags are checked in the order read, bookmark,
        // bin, and only the first flag equal to 1 sends a request.
        val data = APIUtils.postData(
            JsonModel.ActionClientMessage(
                messageIds = arrayListOf(messageId)
            )
        )

        // Every branch hides loading in both callbacks. A toggle changes the local state only
        // after the server reports status 0, so a failed request leaves the marker as it was.
        if (read == 1) {
            // Update to READ type
            val call = APIUtils.apiService.toggleReadClientMessage(data)
            call.enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    // Stop loading
                    LoadingUtils.hide()
                    // API failure
                    EventBus.getDefault().post("onApiFailure")
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    // Stop loading
                    LoadingUtils.hide()

                    if (response.body()?.status == 0) {

                        // Update hint
                        hintUpdate(readUpdate = true)

                    } else {
                        // Show error dialog
                        DialogUtils.errorDialog(
                            this@MailboxDetailActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message
                        )
                    }
                }
            })
        } else if (bookmark == 1) {
            // Update to BOOKMARK type
            val call = APIUtils.apiService.toggleBookmarkClientMessage(data)
            call.enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    // Stop loading
                    LoadingUtils.hide()
                    // API failure
                    EventBus.getDefault().post("onApiFailure")
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    // Stop loading
                    LoadingUtils.hide()

                    if (response.body()?.status == 0) {

                        // Update hint
                        hintUpdate(bookmarkUpdate = true)

                    } else {
                        // Show error dialog
                        DialogUtils.errorDialog(
                            this@MailboxDetailActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message
                        )
                    }
                }
            })
        } else if (bin == 1) {
            // Update to BIN type
            val call = APIUtils.apiService.deleteClientMessage(data)
            call.enqueue(object : Callback<JsonModel.ResponseData> {
                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    // Stop loading
                    LoadingUtils.hide()
                    // API failure
                    EventBus.getDefault().post("onApiFailure")
                }

                override fun onResponse(
                    call: Call<JsonModel.ResponseData>,
                    response: Response<JsonModel.ResponseData>
                ) {
                    // Stop loading
                    LoadingUtils.hide()

                    if (response.body()?.status == 0) {

                        // Close this page and back to mailbox
                        onBackPressed()
                    } else {
                        // Show error dialog
                        DialogUtils.errorDialog(
                            this@MailboxDetailActivity,
                            response.body()?.status,
                            response.body()?.icon,
                            response.body()?.message
                        )
                    }
                }
            })
        }
    }

    /**
     * Hint update
     */
    private fun hintUpdate(readUpdate: Boolean = false, bookmarkUpdate: Boolean = false) {

        // update read status
        if (readUpdate)
            // Each successful toggle flips the value between 0 and 1. Example: opening with read=1
            // and bookmark=1 and pressing unread twice gives read=0, then read=1.
            read = if (read == 0) 1 else 0

        // update bookmark status
        if (bookmarkUpdate)
            bookmark = if (bookmark == 0) 1 else 0

        // Update Hint view
        if (read == 0 && bookmark == 1) {
            view_hint.visibility = View.VISIBLE
            iv_hint_tag.visibility = View.VISIBLE
            // Four cases. Unread and bookmarked: hint and tag shown at 12dp high. Unread only:
            // hint at 8dp with the tag hidden. Bookmarked only: hint and tag at 8dp. Neither: hint
            // hidden and its params left as they were. The top margin is set after the branches
            // because each branch replaces the layout params, which would drop an earlier margin.
            view_hint.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                toDpInPx(12.0f, this)
            )
        } else if (read == 0) {
            view_hint.visibility = View.VISIBLE
            iv_hint_tag.visibility = View.INVISIBLE
            view_hint.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                toDpInPx(8.0f, this)
            )
        } else if (bookmark == 1) {
            view_hint.visibility = View.VISIBLE
            iv_hint_tag.visibility = View.VISIBLE
            view_hint.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                toDpInPx(8.0f, this)
            )
        } else {
            view_hint.visibility = View.INVISIBLE
        }

        (view_hint.layoutParams as RelativeLayout.LayoutParams).topMargin = toDpInPx(5.0f, this)
    }

    /**
     * Web view client handling SSL errors, link clicks and page load
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Leave the certificate error to the platform's default handling
            super.onReceivedSslError(view, handler, error)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Every link tap goes to an ACTION_VIEW intent. Returning true keeps the web view from
            // navigating, so the message stays on screen whether or not an app opens the link.
            val intent = Intent(Intent.ACTION_VIEW, request?.url)
            try {
                startActivity(intent)
                TransitionUtils.animateSlideUp(this@MailboxDetailActivity)
            } catch (e: ActivityNotFoundException) {
                // No app can open this link, so the web view stays on the message.
            }
            return true
        }

        // Reveals the content and hides the loading started in initContent, ending the load
        // sequence begun by requestServer.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            scrollView.visibility = View.VISIBLE
            LoadingUtils.hide()
        }
    }

    /**
     * Init web view
     */
    private fun initWebView(htmlCode: String) {

        // Cookies
        CookieSyncManager.createInstance(this)
        // Cookies are accepted, including third-party cookies for this web view, before any
        // content is loaded.
        CookieSyncManager.getInstance().startSync()
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Don't have the native look
        webView?.overScrollMode = View.OVER_SCROLL_NEVER
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false

        // HTML response callback
        webView?.webViewClient = webViewClient

        // Web settings
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.domStorageEnabled = true
        // JavaScript and DOM storage are enabled for the message HTML, and caching is turned off.
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // With a null encoding, loadData treats the body as percent-encoded, so the load below
        // escapes "%" first and then "#"; escaping "#" first would turn its "%23" into "%2523".
        // Example: "50%#" becomes "50%25%23".
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Load the HTML code
        webView.loadData(htmlCode.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null)
    }
}
