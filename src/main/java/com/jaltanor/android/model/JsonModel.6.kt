package com.jaltanor.android.model

import utils.AppPrefs
import java.util.LinkedHashMap

/**
 * Groups the payload types. The request classes' client_id default runs AppPrefs.clientId(null, 3,
 * false) at each construction, so an instance keeps whatever that call returned then.
 */
class JsonModel {

    /**
     * Every field is nullable, so a key absent from the payload stays null. Career and
     * investment-experience fields use QuestionnaireItem2; the rest use QuestionnaireItem.
     */
    data class QuestionnaireList (
        val client_employment_status: QuestionnaireItem?,
        val client_job_nature: QuestionnaireItem?,
        val client_employer_name: QuestionnaireItem?,
        val client_employer_address: QuestionnaireItem?,
        val client_employer_tel: QuestionnaireItem?,
        val client_career_experience: QuestionnaireItem2?,
        val client_annual_income: QuestionnaireItem?,
        val client_net_current_assets: QuestionnaireItem?,
        val client_expected_inv_amount: QuestionnaireItem?,
        val client_inv_knowledge: QuestionnaireItem?,
        val client_inv_exp_exchange: QuestionnaireItem2?,
        val client_inv_exp_option: QuestionnaireItem2?,
        val client_inv_exp_securities: QuestionnaireItem2?,
        val client_inv_exp_futures: QuestionnaireItem2?,
        val client_inv_exp_fund: QuestionnaireItem2?,
        val client_inv_exp_bonds: QuestionnaireItem2?,
        val client_inv_exp_commodity: QuestionnaireItem2?,
        val client_inv_exp_other: QuestionnaireItem2?
    )

    /**
     * RAPID NEWS
     */
    class RapidNews(
        val count: Int? = null,
        val latest_timestamp: Long? = null,
        val articles: LinkedHashMap<Int, RapidNewsItem>? = null
    )

    /**
     * All values, even the level and numeric readings, are Strings and default to null.
     * RapidNews.articles holds these in a LinkedHashMap, so iteration keeps insertion order.
     */
    class RapidNewsItem(
        val news_id: String? = null,
        val news_publish_datetime: String? = null,
        val news_important_level: String? = null,
        val news_current_value: String? = null,
        val news_previous_value: String? = null,
        val news_forecast_value: String? = null,
        val news_is_short: String? = null,
        val news_flag: String? = null,
        val news_title: String? = null,
        val news_country: String? = null,
        val news_analysis: String? = null,
        val country_code: String? = null
    )

    /**
     * REQUEST CLIENT APPS PRODUCTS
     */
    class ReqClientAppsProducts(
        val client_id: String? = AppPrefs.clientId(null, 3, false),
        var client_apps_products: String?
    )

    /**
     * REQUEST CLIENT BIOMETRIC AUTH SEND CODE
     */
    class ReqClientBioAuthCodeSend(
        val client_id: String? = AppPrefs.clientId(null, 3, false),
        val captcha: Boolean? = null
    )

    /**
     * REQUEST CLIENT BIOMETRIC AUTH VERIFY CODE
     */
    class ReqClientBioAuthCodeVerify(
        val client_id: String? = AppPrefs.clientId(null, 3, false),
        val token: String? = null,
        val otp: String? = null
    )

}
