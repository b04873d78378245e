/*
 * Shows a terms panel whose accept button stays disabled during a five-second countdown, then
 * sends the user toward a live stream. The countdown starts in onResume and is cancelled in
 * onPause; when it finishes it sets isCountDownFinished and re-runs initCountDown, which restyles
 * the button as enabled. After that, a click sends guests straight to the stream-URL request.
 * Members first have their client information fetched and, if their live-stream nickname is empty,
 * are asked to fill it in instead. A successful URL request opens LiveActivity with the decrypted
 * token URL, and each error path hides the loading indicator and either shows an error dialog or
 * posts "onApiFailure" on EventBus.
 */
package com.jaltanor.android.controller.fragment.analysis

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LiveActivity
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.fragment.BaseFragment
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.DialogUtils
import com.jaltanor.android.utils.LoadingUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import com.jaltanor.android.utils.encryption.EncryptUtil
import com.jaltanor.android.widget.PopupDialog
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnalysisLiveFragment : BaseFragment() {

    /**
     * Stays false until the timer's onFinish runs and gates the accept button's click handler; no
     * shown code sets it back to false, so once the countdown is done, later resumes only restyle
     * the button.
     */
    private var isCountDownFinished = false

    /**
     * Count down timer object.
     */
    private val countDownTimer: CountDownTimer = object: CountDownTimer(5000, 1000) {

        /**
         * Gets called on every tick of the timer interval.
         *
         * @param millisUntilFinished
         */
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left, rounded up: with just under 5000 ms left, 4999 / 1000 = 4,
            // plus 1 gives 5, and with 999 ms left the label shows 1.
            requireView().findViewById<Button>(R.id.btn_accept)?.text = String.format(mContext.getString(R.string.txt_agree_and_accept_timing), (millisUntilFinished / 1000) + 1)
        }

        override fun onFinish() {
            // The flag is set before initCountDown so that call takes the enabled branch instead
            // of starting the timer again.
            isCountDownFinished = true
            initCountDown()
        }
    }

    /**
     * Companion object.
     */
    companion object {
        /**
         * Reassigned in onViewCreated; because it is lateinit, reading it before any view has been
         * created throws.
         */
        lateinit var instance: AnalysisLiveFragment
    }

    /**
     * System event.
     *
     * @param    inflater
     * @param    container
     * @param    savedInstanceState
     * @return   View?
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analysis_three, container, false)
    }

    /**
     * System event.
     *
     * @param    view
     * @param    savedInstanceState
     * @return   Void
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        instance = this

        initView()
    }

    /**
     * System event.
     *
     * @return    Void
     */
    override fun onResume() {
        super.onResume()

        // Runs on every resume, so a countdown cut short by onPause starts again from the full
        // five seconds, since cancel does not keep the remaining time.
        initCountDown()
    }

    /**
     * System event.
     *
     * @return    Void
     */
    override fun onPause() {
        super.onPause()

        // Stops ticks while the fragment is paused; the next onResume restarts the countdown or
        // shows the enabled state.
        countDownTimer.cancel()
    }

    /**
     * Initialize objects, widgets and data.
     *
     * @return    Void
     */
    override fun initView() {
        requireView().findViewById<NestedScrollView>(R.id.view_tac)?.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.view_error)?.visibility = View.GONE
        // The agreement text is shown only to members, not to guests.
        requireView().findViewById<TextView>(R.id.tv_accept_and_agree)?.visibility = if (UserDataUtils.isGuest()) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_accept)?.let { button ->
            button.clickWithTrigger {
                // Clicks made while the countdown is still running are ignored.
                if (!isCountDownFinished) {
                    return@clickWithTrigger
                }

                // Guests skip the information check and request the stream URL with a null client
                // id.
                if (UserDataUtils.isGuest()) {
                    requestServer(null)
                } else {
                    checkInformation()
                }
            }
        }
    }

    /**
     * Update the accept button, starting the count down if it has not finished yet.
     *
     * @return    Void
     */
    private fun initCountDown() {
        if (isCountDownFinished) {
            requireView().findViewById<Button>(R.id.btn_accept)?.background = ContextCompat.getDrawable(mContext, R.drawable.button_normal)
            requireView().findViewById<Button>(R.id.btn_accept)?.text = mContext.getString(R.string.txt_agree_and_accept)
        } else {
            requireView().findViewById<Button>(R.id.btn_accept)?.background = ContextCompat.getDrawable(mContext, R.drawable.button_noenabled)
            countDownTimer.start()
        }
    }

    /**
     * Check client information.
     *
     * @return  Void
     */
    private fun checkInformation() {
        LoadingUtils.show(mContext, false)

        val getClientInformation = JsonModel.Request()

        APIUtils.postData(getClientInformation).apply {
            APIUtils.apiService.getClientInformation(this).enqueue(object: Callback<JsonModel.ResponseData> {
                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    // A status of 0 counts as success; any other status, including null from a
                    // missing body, goes to the error dialog.
                    if (response.body()?.status == 0) {
                        val information = EncryptUtil.responseDecrypt(response, JsonModel.GetClientInformation::class.java)
                        // A null decrypted result or a null personal section also counts as empty
                        // here, so the member is sent to the information prompt.
                        if (information?.personal?.client_live_stream_nickname.isNullOrEmpty()) {
                            startInformationActivity()
                        } else {
                            // The loading indicator stays visible until requestServer's callback
                            // hides it.
                            requestServer(UserDataUtils.model().client_id)
                        }
                    } else {
                        LoadingUtils.hide()
                        DialogUtils.errorDialog(mContext, response.body()?.status, response.body()?.icon, response.body()?.message)
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        }
    }

    /**
     * Call server to get the streaming token.
     *
     * @param    clientId
     * @return   Void
     */
    private fun requestServer(clientId: String?) {
        val getLiveStreamUrl = JsonModel.GetLiveStreamUrl().apply { this.clientId = clientId }

        APIUtils.postData(getLiveStreamUrl).apply {
            APIUtils.apiService.getLiveStreamUrl(this).enqueue(object: Callback<JsonModel.ResponseData> {
                override fun onResponse(call: Call<JsonModel.ResponseData>, response: Response<JsonModel.ResponseData>) {
                    if (response.body()?.status == 0) {
                        // The token URL is passed on even if decryption yields null.
                        startLiveStreamActivity(EncryptUtil.responseDecrypt(response, JsonModel.LiveStreamUrl::class.java)?.client_live_stream_token_url)
                    } else {
                        LoadingUtils.hide()
                        DialogUtils.errorDialog(mContext, response.body()?.status, response.body()?.icon, response.body()?.message)
                    }
                }

                override fun onFailure(call: Call<JsonModel.ResponseData>, t: Throwable) {
                    LoadingUtils.hide()
                    EventBus.getDefault().post("onApiFailure")
                }
            })
        }
    }

    /**
     * Ask the user to enter client information.
     *
     * @return  Void
     */
    private fun startInformationActivity() {
        LoadingUtils.hide()

        PopupDialog(mContext).apply {
            setImageRes(R.drawable.ic_alert)
            setContent(resources.getString(R.string.txt_live_stream_msg))
            setBtn_txt(resources.getString(R.string.txt_live_stream_msg_2))
            setShowCloseBtn(true)

            setOnCommitClickListener {
                startNewActivity(InformationActivity::class.java, Bundle().apply {
                    // The "editMode" extra tells InformationActivity which edit mode to open in.
                    putString("editMode", "information_edit")
                })
            }

            show()
        }
    }

    /**
     * Go to streaming video page.
     *
     * @param    path
     * @return   Void
     */
    private fun startLiveStreamActivity(path: String?) {
        LoadingUtils.hide()

        // The analytics event name records whether a guest or a member started the stream.
        AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "live_start_visitor" else "live_start_member")

        val intent = Intent(mContext, LiveActivity::class.java).apply {
            // LiveActivity receives the URL nested inside a Bundle under "intent_data", with the
            // key "intent_content".
            putExtra("intent_data", Bundle().apply {
                putString("intent_content", path)
            })
        }

        mContext.startActivity(intent)
    }
}
