package com.jaltanor.android.model

/**
 * Serves only as a namespace. The nested classes are not inner, so they can be created without a
 * JsonModel instance.
 */
class JsonModel {

    /**
     * Every field is nullable, so callers must handle null as well as the defaults. quote_change
     * and quote_change_rate have no default, so they must always be passed, and Kotlin generates
     * no no-argument constructor for this class. Prices and volumes are kept as String, not as
     * numbers.
     */
    data class SymbolPriceItem(
        val Datetime: String? = "",
        val Symbol: String? = "",
        val Digits: Int? = 0,
        val Bid: String? = "",
        val Ask: String? = "",
        val Last: String? = "",
        val Volume: String? = "",
        val VolumeReal: String? = "",
        val quote_change: String?,
        val quote_change_rate: String?,
        val pips: String? = "",
        val open: String? = "",
        val close: String? = ""
    )

    /**
     * Both fields default to null, so a missing server_time has to be checked before it is used as
     * a Long.
     */
    data class Time(
        val server_time: Long? = null,
        val ip: String? = null
    )

    /**
     * Holds one ValidationInfoItem per form field, and any field may be absent (null). The
     * document-copy fields are var so they can be replaced after construction. All the others are
     * fixed once built.
     */
    data class ValidationInfo(
        val client_nationality: ValidationInfoItem? = null,
        val client_gender: ValidationInfoItem? = null,
        val client_full_name: ValidationInfoItem? = null,
        val client_dob: ValidationInfoItem? = null,
        val client_gov_id_number: ValidationInfoItem? = null,
        val client_mobile_tel_code: ValidationInfoItem? = null,
        val client_mobile_tel: ValidationInfoItem? = null,
        val client_email: ValidationInfoItem? = null,
        val client_wechat: ValidationInfoItem? = null,
        val client_qq: ValidationInfoItem? = null,
        val client_broker_id: ValidationInfoItem? = null,
        val client_address_identity_same: ValidationInfoItem? = null,
        val client_residence: ValidationInfoItem? = null,
        val client_province: ValidationInfoItem? = null,
        val client_city: ValidationInfoItem? = null,
        val client_address: ValidationInfoItem? = null,
        val client_address_mail_address_same: ValidationInfoItem? = null,
        val client_mail_country: ValidationInfoItem? = null,
        val client_mail_province: ValidationInfoItem? = null,
        val client_mail_city: ValidationInfoItem? = null,
        val client_mail_address: ValidationInfoItem? = null,
        val client_bank_country: ValidationInfoItem? = null,
        val client_bank_province: ValidationInfoItem? = null,
        val client_bank_city: ValidationInfoItem? = null,
        val client_bank: ValidationInfoItem? = null,
        val client_bank_name: ValidationInfoItem? = null,
        val client_bank_branch: ValidationInfoItem? = null,
        val client_bank_account_number: ValidationInfoItem? = null,
        val client_bank_rem_code: ValidationInfoItem? = null,
        var client_gov_id_copy: ValidationInfoItem? = null,
        var client_gov_id_copy_back: ValidationInfoItem? = null,
        var client_passport_copy_content: ValidationInfoItem? = null,
        var client_passport_copy_cover: ValidationInfoItem? = null,
        var client_bank_atmcard_copy: ValidationInfoItem? = null,
        var client_residence_proof: ValidationInfoItem? = null,

        val client_employment_status: ValidationInfoItem? = null,
        val client_job_nature: ValidationInfoItem? = null,
        val client_employer_name: ValidationInfoItem? = null,
        val client_employer_address: ValidationInfoItem? = null,
        val client_employer_tel: ValidationInfoItem? = null,
        val client_career_experience: ValidationInfoItem? = null,
        val client_annual_income: ValidationInfoItem? = null,
        val client_net_current_assets: ValidationInfoItem? = null,
        val client_expected_inv_amount: ValidationInfoItem? = null,

        val client_inv_knowledge: ValidationInfoItem? = null,
        val client_inv_exp_exchange: ValidationInfoItem? = null,
        val client_inv_exp_option: ValidationInfoItem? = null,
        val client_inv_exp_securities: ValidationInfoItem? = null,
        val client_inv_exp_futures: ValidationInfoItem? = null,
        val client_inv_exp_fund: ValidationInfoItem? = null,
        val client_inv_exp_bonds: ValidationInfoItem? = null,
        val client_inv_exp_commodity: ValidationInfoItem? = null,
        val client_inv_exp_other: ValidationInfoItem? = null,

        val client_signature: ValidationInfoItem? = null
    ){

    }

    /**
     * All fields default to null, so an empty instance is valid.
     */
    data class TradingDemoValidationInfo(
        val client_demo_full_name: ValidationInfoItem? = null,
        val client_demo_tel: ValidationInfoItem? = null,
        val client_demo_tel_code: ValidationInfoItem? = null,
        val client_demo_email: ValidationInfoItem? = null,
        val client_demo_wechat: ValidationInfoItem? = null,
        val client_demo_qq: ValidationInfoItem? = null
    )
}
