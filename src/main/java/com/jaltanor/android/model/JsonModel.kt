package com.jaltanor.android.model

/**
 * Every property defaults to null, so an instance can be built with no arguments, and any field
 * that is absent stays null.
 */
data class JsonModel(
    val language_id: String? = null,
    val full_name: String? = null,
    val last_update: String? = null,
    val protfolio: ProtfolioContainer? = null,
    val invest: List<ProtfolioItem>? = null,
    val invest_container: ProtfolioContainer? = null,
    val order: List<MyOrderItem>? = null
) {
    /**
     * Children nest this same type, so the tree can go to any depth. LinkedHashMap keeps keys in
     * insertion order.
     */
    data class AppStructureItem(
        val name: String?,
        val nature: String?,
        val type_key: String?,
        val icon: String?,
        val reminder: StructureReminder?,
        val promotion: StructurePromotion?,
        val statement: StructureStatement?,
        val tandc: String?,
        val children: LinkedHashMap<String, AppStructureItem>? = null,
        val event: String?,
        val event_params: LinkedHashMap<String, String>?
    )

    /**
     * Both maps keep insertion order, and either may be null.
     */
    data class AppStructure(
        val version: Long? = null,
        val guest: LinkedHashMap<String, AppStructureItem>? = null,
        val client: LinkedHashMap<String, AppStructureItem>? = null
    )

    data class AppsInformation(
        val current_version: String?,
        val min_version: String?,
        val download_url: String?
    )

    data class AppsConfig(
        val ios: AppsInformation?,
        val android: AppsInformation?,
        val app_privacy_sc: String?,
        val app_privacy_tc: String?,
        val web_socket_url: ArrayList<String>?,
        val web_terminal_live_url: ArrayList<String>?,
        val web_terminal_demo_url: ArrayList<String>?,
        val livechat_verify_url: String?,
        val maintenance_mode: Boolean?
    )

    /**
     * This is a plain class rather than a data class, so equals and hashCode compare identity. Two
     * items with the same fields are not equal, and there is no copy().
     */
    class CalendarBankRateItem(
        val bankrate_flag: String? = null,
        val bankrate_country: String? = null,
        val bankrate_central_bank: String? = null,
        val bankrate_lilvname: String? = null,
        val bankrate_actual_price: String? = null,
        val bankrate_previous_price: String? = null,
        val bankrate_next_survey_price: String? = null,
        val bankrate_cpi: String? = null,
        val bankrate_chgpoint: String? = null,
        val bankrate_publish_time: String? = null,
        val bankrate_next_publish_time: String? = null,
        val country_code: String? = null
    )

    class AuthorItem(
        val author_id: String? = null,
        val author_name: String? = null
    )

    class AvailableCurrency(
        val label: String?,
        val value: String?,
        val symbol: String?,
    )
}
