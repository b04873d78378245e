/*
 * Opens customer-service chat using a provider that the CMS service picks at runtime. show()
 * displays a loading indicator, logs an analytics event and starts an asynchronous request; both
 * callbacks hide the indicator. The returned key selects Crisp or Zendesk; any other key, a
 * missing body or a failed request opens CustomerServiceActivity with the key and link in an
 * intent_data Bundle.
 */
package com.jaltanor.android.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.jaltanor.android.controller.activity.CustomerServiceActivity
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.api.APIUtils

import im.crisp.client.ChatActivity
import im.crisp.client.Crisp

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.messaging.MessagingActivity

/**
 * 客服工具
 */
object CustomerServiceUtils {

    /**
     * The event name checks beforeLogin first, so beforeLogin = true logs cs_click_before_login
     * even for a guest.
     */
    fun show(context: Context, beforeLogin: Boolean = false) {
        LoadingUtils.show(context)
        AnalyticsUtils.onEvent(
            if (beforeLogin) "cs_click_before_login"
            else if (UserDataUtils.isGuest()) "cs_click_after_login_visitor"
            else "cs_click_after_login_member"
        )
        // enqueue returns at once; the chat screen opens only when a callback runs.
        APIUtils.getCmsSiteService()
            .customerService
            .enqueue(object : Callback<JsonModel.CustomerService> {
                override fun onResponse(
                    call: Call<JsonModel.CustomerService>,
                    response: Response<JsonModel.CustomerService>
                ) {
                    LoadingUtils.hide()
                    // A null body gives a null key, which falls to the else branch with empty
                    // content and url.
                    when (response.body()?.customer_service_key) {
                        "crisp" -> {
                            val userService = UserDataUtils.model()
                            Crisp.setUserNickname(
                                if (UserDataUtils.isGuest()) {
                                    ""
                                } else {
                                    // Example: full name X and id 7 give the nickname "X (7)";
                                    // guests get an empty nickname.
                                    userService.client_full_name + " (" + userService.client_id + ")"
                                }
                            )
                            val intent = Intent(context, ChatActivity::class.java)
                            context.startActivity(intent)
                        }
                        "zendesk" -> {
                            // Turns off the transcript, offline form and pre-chat form for the
                            // Zendesk chat.
                            val chatConfiguration =
                                ChatConfiguration.builder()
                                    .withTranscriptEnabled(false)
                                    .withOfflineFormEnabled(false)
                                    .withPreChatFormEnabled(false)
                                    .build()
                            MessagingActivity.builder()
                                .withEngines(ChatEngine.engine())
                                .withMultilineResponseOptionsEnabled(true)
                                .show(context, chatConfiguration)
                        }
                        else -> {
                            val intent = Intent(context, CustomerServiceActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString(
                                Consts.INTENT_CONTENT,
                                response.body()?.customer_service_key ?: ""
                            )
                            bundle.putString(Consts.url, response.body()?.url ?: "")
                            // CustomerServiceActivity has to read the same intent_data key and the
                            // INTENT_CONTENT and url keys inside it.
                            intent.putExtra("intent_data", bundle)
                            context.startActivity(intent)
                        }
                    }
                }

                override fun onFailure(call: Call<JsonModel.CustomerService>, t: Throwable) {
                    LoadingUtils.hide()
                    // After posting the failure event, the same fallback screen opens with empty
                    // values, so the user always reaches some customer-service screen.
                    EventBus.getDefault().post(Consts.onApiFailure)
                    val intent = Intent(context, CustomerServiceActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString(Consts.INTENT_CONTENT, "")
                    bundle.putString(Consts.url, "")
                    intent.putExtra("intent_data", bundle)
                    context.startActivity(intent)
                }
            })
    }
}
