/*
 * Runs the network speed-test screen: onCreate binds the layout by hand and wires the start
 * button, and onStart records the page view and calls updateTimerState, which either restores the
 * button or starts a countdown. Other code fills the public fields (the counters, publicIp,
 * webAccessResult and the three server maps) and then calls showResults. showResults does nothing
 * until completedCount equals totalCount. Once they match, it hides the progress area and builds a
 * simplified or traditional Chinese report from those fields and the device's DNS servers, masking
 * each server address with maskCompleteIP. It then hands the report lines to ResultsAnimator.
 */
package com.jaltanor.android.ui.client

import A.AreaChartEditorBinding
import B0.ActivityBinding
import H.ContextCompatHelper
import J7.ViewFinder
import Q4.LoadingDialogHolder
import R4.ToolbarBinding
import U4.BaseActivity
import V4.LoginButtonClickListener
import V4.RemainingTimeTimer
import V4.ResultsAnimator
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.NestedScrollView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.umeng.analytics.MobclickAgent
import i5.AppPrefs
import java.net.InetAddress
import kotlin.jvm.internal.z_2
import x1.EventParams
import N3.AnalyticsTracker

class SpeedTestActivity : BaseActivity() {

    lateinit var binding : AreaChartEditorBinding

    /**
     * Progress counters compared by showResults, which builds the report only when they are equal;
     * that includes both still being at INITIAL_VALUE.
     */
    var completedCount = INITIAL_VALUE
    var totalCount = INITIAL_VALUE

    /**
     * Kept so that updateTimerState can cancel the running countdown before starting another, so
     * at most one is active.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Seconds left on the countdown. 0 means there is no countdown, and updateTimerState then
     * resets the start button instead.
     */
    var remainingSeconds: Long = 0
    /**
     * Chooses the idle button label: new_button_text when true, start_button_text when false.
     */
    var isRunning = false

    /**
     * Inserted into the report as is, so it shows as empty text if it is never set.
     */
    var publicIp = ""
    var webAccessResult = ""

    var resultList = ArrayList<String>()

    /**
     * Each map is keyed by server address, and LinkedHashMap keeps insertion order, so the report
     * lists servers in the order they were added. In each value list, an element 0 equal to "0"
     * prints the failure text; otherwise element 1 is printed as the time in ms. An empty list
     * matches neither, so it reads as a success with "null" ms.
     */
    val customerServers = LinkedHashMap<String, List<String>>()
    val infoServers = LinkedHashMap<String, List<String>>()
    val messagingServers = LinkedHashMap<String, List<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131492920, null, false)
        // id is updated before each lookup, so if a lookup returns null the exception below names
        // that missing view by its resource name.
        var id = 2131296738
        val headerView = ViewFinder.findChildViewById<View>(view, 2131296738)
        if (headerView != null) {
            val headerButton = ActivityBinding.bind(headerView)
            id = 2131296908
            val resultsLayout = ViewFinder.findChildViewById<LinearLayout>(view, 2131296908)
            if (resultsLayout != null) {
                id = 2131296910
                val progressLayout = ViewFinder.findChildViewById<LinearLayout>(view, 2131296910)
                if (progressLayout != null) {
                    id = 2131297168
                    if (ViewFinder.findChildViewById<NestedScrollView>(view, 2131297168) != null) {
                        id = 2131297287
                        val toolbarView = ViewFinder.findChildViewById<View>(view, 2131297287)
                        if (toolbarView != null) {
                            val toolbar = ToolbarBinding.bind(toolbarView)
                            id = 2131297339
                            val resultText = ViewFinder.findChildViewById<TextView>(view, 2131297339)
                            if (resultText != null) {
                                val root = view as RelativeLayout
                                // Slot order: second is the button bar, third the results area,
                                // fourth the progress area, fifth the toolbar and sixth the result
                                // text. Later code casts by slot.
                                binding = AreaChartEditorBinding(root, headerButton, resultsLayout, progressLayout, toolbar, resultText)
                                setContentView(root)

                                setupToolbar(binding.fifth as ToolbarBinding, getString(R.string.network_tools_title_text_speed))
                                setupNavigation(binding.fifth as ToolbarBinding, showBack = true, showMenu = false)

                                (binding.third as LinearLayout).visibility = View.GONE
                                // The results area stays hidden until showResults makes it
                                // visible. Of the button bar, only the first button stays visible,
                                // and it is used as the start button.
                                val buttonBar = binding.second as ActivityBinding
                                (buttonBar.second as AppCompatButton).visibility = View.GONE
                                val startButton: TextView = buttonBar.first as AppCompatButton
                                startButton.setText(getString(R.string.start_button_text))
                                com.bumptech.glide.d_2.m(startButton, LoginButtonClickListener(3, binding, this))
                                return
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    fun updateTimerState() {
        // Cancelling first means a new timer never runs alongside the old one. When
        // remainingSeconds is 0, the old timer is simply stopped.
        countDownTimer?.cancel()

        if (remainingSeconds == INITIAL_VALUE.toLong()) {
            ((binding.second as ActivityBinding).first as AppCompatButton).setText(
                getString(
                    if (isRunning) {
                        R.string.new_button_text
                    } else {
                        R.string.start_button_text
                    }
                )
            )
            ((binding.second as ActivityBinding).first as AppCompatButton).background =
                ContextCompatHelper.getDrawable(this,R.drawable.rect_button_primary_bg)
        } else {
            // Seconds are multiplied by 1000, so 30 remaining seconds are passed on as 30000.
            countDownTimer =
                RemainingTimeTimer(this,remainingSeconds * 1000).start()
        }
    }

    override fun onStart() {
        super.onStart()
        // Page tracking runs only on a page change, so starting this screen again while it is
        // already the current page logs no second screen_view. The previous page, if any, is ended
        // in MobclickAgent before this one starts.
        if (App.currentPage != "speedtest") {
            if (!App.currentPage.isNullOrEmpty()) {
                MobclickAgent.onPageEnd(App.currentPage)
            }
            App.currentPage = "speedtest"
            AnalyticsTracker.getInstance().logEvent(
                EventParams.create(
                    "screen_name", "speedtest",
                    "screen_class", "speedtest"
                ), "screen_view"
            )
            MobclickAgent.onPageStart("speedtest")
        }
        // Runs on every start, so the button label or countdown matches remainingSeconds when the
        // screen comes back.
        updateTimerState()
    }

    companion object {
        const val INITIAL_VALUE = 0

        /**
         * 更新结果
         *
         * @param activity 当前Activity
         */
        @JvmStatic
        fun showResults(activity: SpeedTestActivity) {
            if (activity.completedCount != activity.totalCount) {
                return //如果尚未全部完成，那么这个函数不生效。
            }
            val app = App.instance
            // The loading dialog is dismissed only once all results are in; a null dialog is
            // skipped.
            LoadingDialogHolder.getInstance().dialog?.dismiss()
            var outputString: String
            val dnsServers: List<InetAddress>?;
            // dnsServers stays null when the connectivity service is unavailable or the active
            // network has no link properties, and the DNS entry then holds only its heading.
            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val linkProperties = connectivityManager?.getLinkProperties(connectivityManager.activeNetwork)
            if (connectivityManager == null) {
                //如果尚未获取到DNS服务器信息，那么把它们都改为空。
                dnsServers = null
            } else {
                dnsServers = linkProperties?.dnsServers
            }
            val binding = activity.binding
            (binding.third as LinearLayout).visibility = View.VISIBLE
            (binding.fourth as LinearLayout).visibility = View.GONE
            // Holds the language setting: "sc" selects simplified Chinese text, and any other
            // value selects traditional Chinese.
            val theme = AppPrefs.getLanguage(null)
            /**
             * 创建要展示的内容
             */
            val displayedKeywords = mutableListOf<String>()
            if (theme == "sc") {
                displayedKeywords.add("您好，尊贵的客户")
                displayedKeywords.add("\n您的公网IP：${activity.publicIp}")
            } else {
                displayedKeywords.add("您好，尊貴的客戶")
                displayedKeywords.add("\n您的公網IP：${activity.publicIp}")
            }
            outputString = if (theme == "sc") {
                "\n您的DNS服务器地址：("
            } else {
                "\n您的DNS服務器地址：("
            }
            // Each DNS address goes on its own indented line within the same entry.
            dnsServers?.forEach { server ->
                outputString += "\n        ${server.hostAddress}"
            }
            displayedKeywords.add(outputString)
            if (theme == "sc") {
                displayedKeywords.add("\n\n外部网页访问检测结果：" + activity.webAccessResult + "\n")
            } else {
                displayedKeywords.add("\n\n外部網頁訪問檢測結果：" + activity.webAccessResult + "\n")
            }
            // Each server adds one entry with its address masked. The customer, info and messaging
            // loops differ only in the label text.
            for ((key, value) in activity.customerServers) {
                outputString = if (theme == "sc") {
                    "\n与客户服务器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "连接畅顺，耗时${value.getOrNull(1)}ms"
                    } else {
                        "连接失败"
                    }}"
                } else {
                    "\n與客戶服務器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "連接暢順，耗時${value.getOrNull(1)}ms"
                    } else {
                        "連接失敗"
                    }}"
                }
                displayedKeywords.add(outputString)
            }
            // Blank entries separate the customer, info and messaging groups.
            displayedKeywords.add("\n")
            for ((key, value) in activity.infoServers) {
                outputString = if (theme == "sc") {
                    "\n与资讯服务器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "连接畅顺，耗时${value.getOrNull(1)}ms"
                    } else {
                        "连接失败"
                    }}"
                } else {
                    "\n與資訊服務器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "連接暢順，耗時${value.getOrNull(1)}ms"
                    } else {
                        "連接失敗"
                    }}"
                }
                displayedKeywords.add(outputString)
            }
            displayedKeywords.add("\n")
            for ((key, value) in activity.messagingServers) {
                outputString = if (theme == "sc") {
                    "\n与通讯服务器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "连接畅顺，耗时${value.getOrNull(1)}ms"
                    } else {
                        "连接失败"
                    }}"
                } else {
                    "\n與通訊服務器${maskCompleteIP(key)}${if (value.getOrNull(0) != "0") {
                        "連接暢順，耗時${value.getOrNull(1)}ms"
                    } else {
                        "連接失敗"
                    }}"
                }
                displayedKeywords.add(outputString)
            }
            displayedKeywords.add(if (theme == "sc") {
                "\n\n检测完成。"
            } else {
                "\n\n檢測完成。"
            })

            /**
             * 结果展示动画
             */
            (binding.sixth as TextView).text = ""
            val displayedText = z_2()
            // Each entry adds 200. With two customer servers and one info and one messaging server
            // there are 11 entries, giving 2200; with all maps empty, the 7 fixed entries give
            // 1400.
            val totalDuration = 200 * displayedKeywords.size.toLong()
            // The result text was cleared just above, so the animation starts from an empty view.
            ResultsAnimator(binding, displayedKeywords, displayedText, totalDuration).start()
        }

        /**
         * 脱敏IP地址
         * @param ip IP地址
         * @return 脱敏后的IP地址string
         */
        @JvmStatic
        fun maskCompleteIP(ip: String): String {
            var result = ""
            ip.forEachIndexed { index, char ->
                result += if (char == '.') {
                    char
                } else if (index == 0 || index == 3 || index == 5) {
                    char
                } else {
                    '*'
                }
            }
            return result
        }
    }
}
