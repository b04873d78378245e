package com.jaltanor.android.model

import prefs.AppPrefs

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * These classes are nested, not inner, so they need no JsonModel instance.
 */
class JsonModel {

    data class ResRegisterTermsItem(
        val index: String?,
        val content: String?,
    )

    data class ResRegisterValidation(
        val validation_info: ValidationInfo? = null
    )

    data class ResRegisterTokenVerify(
        val broker_id: String,
    )

    /**
     * A plain class, so two instances are equal only by reference, unlike the data classes here.
     */
    class ResToken(
        val token: String?,
        val need_captcha: Boolean?,
        val captcha_url: String?,
        val client_tel: String?,
    )

    data class ResTradingDemoValidation(
        val validation_info: TradingDemoValidationInfo? = null
    )

    class ResVersionCheck(
        val app_structure: Long? = null,
        val page_structure: Long? = null,
        val symbol_details: Long? = null,
    )

    /**
     * category_list is keyed by Int and, being a LinkedHashMap, iterates in insertion order.
     */
    data class ResSymbolDetails(
        val version: Long? = null,
        val category_list: LinkedHashMap<Int, Symbol>? = null,
    )

    /**
     * Omitting token gives an empty string, but null can still be passed explicitly.
     */
    data class ResSocketToken(val token: String? = "")

    class ResSocketMessage(val message: ResSocketMessageItem?)

    class ResSocketMessageItem(val sc: ResponseData?, val tc: ResponseData?)

    /**
     * LinkedHashMap keeps insertion order, so iterating price_list follows the order its entries
     * were added.
     */
    data class ResSymbolPrice(val price_list: LinkedHashMap<String, SymbolPriceItem>? = null)

    class AvailableCurrency(
        val label: String?,
        val value: String?,
        val symbol: String?,
    )

    class DepositAccountInfo(
        val label: String? = null,
        val symbol: String? = null,
        val amount: String? = null,
        val full_text: String? = null
    )

    class ResWithdrawAmount(
        val trade_account: String? = null,
        val amount_info: DepositAccountInfo? = null,
        val bank_info: WithdrawBankInfo? = null,
        val usdt_info: WithdrawUsdtInfo? = null
    )

    class ResWithdrawVerify(
        val available_currency: ArrayList<AvailableCurrency>?,
        val terms: LinkedHashMap<String, ArrayList<String>>?,
        val method: ArrayList<LinkedHashMap<String, String>>?
    )

    class ResTradingUrl(val url: String? = null)


    class ResTransactionRecord(
        val count: Int?,
        val result: ArrayList<ResTransactionRecordItem>?
    )

    class ResTransactionRecordItem(
        val create_datetime: String?,
        val transaction_type: String?,
        val transaction_method: String?,
        val transaction_id: String?,
        val rate: String?,
        val amount: String?,
        val status: String?,
        val receipt_src: String?,
        val currency: String?,
        val gateway_id: String?,
        val token: String?,
        val need_upload_receipt: Boolean?,
        val show_cancel_button: Boolean?
    )

    /**
     * When no client_id is passed, the default reads AppPrefs on every construction, so it picks
     * up the id stored at that moment.
     */
    data class ResWithdrawalCancel(
        val client_id: String? = AppPrefs.getClientId(null, 3, false),
        val withdrawal_id: String?,
        val confirm: String?
    )

}
