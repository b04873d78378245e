package com.jaltanor.android.model

// Nested data models for deposits, latest bars, client questionnaire status, newsletter counts,
// registration status and registration terms.
class JsonModel {
    class DepositAccountInfo(
        val label: String? = null,
        val symbol: String? = null,
        val amount: String? = null,
        val full_text: String? = null
    )
    class AvailableCurrency(
        val label: String?,
        val value: String?,
        val symbol: String?
    )

    class ResDepositCheckAllow(
        val available_currency: ArrayList<AvailableCurrency>?
    )

    class ResDepositConfirm(
        val deposit_gateway_type: String? = null,
        val deposit_currency: String? = null,
        val deposit_id: String? = null,
        val deposit_request_token: String? = null,
        val url: String? = null
    )

    class ResDepositGateway(
        val setting_id: Int? = null,
        val gateway_label: String? = null,
        val trade_account: String? = null,
        val amount_info: DepositAccountInfo? = null,
        val deposit_gateway_type: String? = null,
        val deposit_gateway_upload_tandc: ArrayList<String>? = null
    )

    data class ResLatestBar(
        val data: ResLatestBarData? = null
    )

    /**
     * The strings default to empty, but data defaults to null, which is distinct from an empty
     * list.
     */
    data class ResLatestBarData(
        val start_date: String = "",
        val end_date: String = "",
        val type: String = "",
        val symbol: String = "",
        val data: ArrayList<LatestBarItem>? = null
    )

    class ResLiveStreamUrl(
        val live_stream_url: String? = null
    )

    class ResNewsletterCount(
        val all: Int? = null,
        val importance: Int? = null
    )

    /**
     * option is the only var here, so it can change after construction while the other fields stay
     * fixed.
     */
    class ResClientQuestionnaireStatus(
        val is_completed: Boolean? = null,
        var option: String? = null,
        val validation_info: ValidationInfo? = null
    )

    /**
     * Strings default to empty, yet client_apply_status defaults to null, not zero.
     */
    data class ResRegisterStatus(
        val client_id: String? = "",
        val client_full_name: String? = "",
        val client_apply_status: Int? = null,
        val client_apply_datetime: String? = "",
        val client_info: ReqRegister? = null,
        val apply_remark: String? = "",
        val publish_datetime: String? = "",
        val update_required_field: String? = "",
        val step_list: List<String>? = null,
        val client_apply_result_datetime: String? = ""
    )

    /**
     * LinkedHashMap keeps pdf entries in insertion order; title and pdf have no defaults, so both
     * must be passed, even as null.
     */
    data class ResRegisterTerms(
        val title: String?,
        val content: ArrayList<ResRegisterTermsItem>? = null,
        val pdf: LinkedHashMap<String, String>?,
    )
}
