package com.jaltanor.android.model

class JsonModel {

    data class SignalConfigData(
        val signal_id: Int?,
        val percent_tp1: Double?,
        val percent_sl: Double?,
        val signal_status: String?,
        val created_at: String?,
        val updated_at: String?
    )

    data class BanksData(
        val id: Int,
        val name: String?
    )

    /**
     * The list sits at data.data, and either level may be null, so callers must check both.
     */
    data class WalletHistoryResponse(
        val data: WalletHistoryDataWrapper?
    )

    data class WalletHistoryDataWrapper(
        val data: List<WalletHistoryData>?
    )

    data class WalletHistoryData(
        val name: String?,
        val crypto_transaction_id: String?,
        val updated_at: String?,
        val status: String?,
        val crypto_source_aa: String?,
        val crypto_source: String?,
        val crypto_des: String?,
        val crypto_des_format: String?,
        val crypto_source_format: String?,
        val crypto_des_aa: String?,
        val crypto_source_amount: String?,
        val reject_reason: String?
    )

    data class NotificationDataResponse(
        val data: List<NotificationData>
    )

    /**
     * Here created_at is a Long, while the other models hold it as a String.
     */
    data class NotificationData(
        val id: Int?,
        val type: String?,
        val data: String?,
        val is_read: Int?,
        val created_at: Long?,
        val user_id: Int?
    )

    data class AccountsData(
        val name: String?,
        val account_no: String?,
        val account_type: String?
    )

    data class ForexFullResponse(
        val data: ForexResponse
    )

    /**
     * The paging fields are non-nullable Ints, unlike most fields in these models.
     */
    data class ForexResponse(
        val data: List<ForexData>,
        val page: Int,
        val total_page: Int,
        val limit: Int
    )

    data class ForexData(
        val id: Int?,
        val unixtimestamp: String?,
        val symbol: String?,
        val strength: String?,
        val bias: String?,
        val timeframe: String?,
        val created_at: String?,
        val updated_at: String?
    )

    data class WebTerminal(
        val signal_server: String?,
        val company: String?,
        val key: String?,
        val token: String?
    )

    /**
     * A plain class rather than a data class, so instances with equal fields are not equal and
     * there is no copy(). Every field defaults to null, which allows a no-argument instance.
     */
    class WithdrawBankInfo(
        val label: String? = null,
        val bank_name: String? = null,
        val bank_account: String? = null,
        val withdrawal_method: String? = null
    )

    /**
     * Like WithdrawBankInfo, this uses reference equality only and every field is optional.
     */
    class WithdrawUsdtInfo(
        val label: String? = null,
        val usdt_type: String? = null,
        val usdt_address: String? = null,
        val withdrawal_method: String? = null
    )

}
