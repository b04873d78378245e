package com.jaltanor.android.model

/**
 * Acts only as a namespace, holding the nested data class, and has no state of its own.
 */
class JsonModel {

    /**
     * Every field is nullable and defaults to null, so an instance can be built with no arguments
     * and a field left out stays null. Callers must null-check each item before use. The six
     * document-copy fields are var and can be reassigned on an existing instance; all others are
     * val and can change only through copy(). Property names keep snake_case, so a
     * reflection-based mapper with no naming policy reads and writes keys spelled exactly like
     * them. Renaming a property changes that key.
     */
    data class ValidationInfo(
        val client_nationality : ValidationInfoItem? = null,
        val client_gender : ValidationInfoItem? = null,
        val client_full_name : ValidationInfoItem? = null,
        val client_dob : ValidationInfoItem? = null,
        val client_gov_id_number : ValidationInfoItem? = null,
        val client_mobile_tel_code : ValidationInfoItem? = null,
        val client_mobile_tel : ValidationInfoItem? = null,
        val client_email : ValidationInfoItem? = null,
        val client_wechat : ValidationInfoItem? = null,
        val client_qq : ValidationInfoItem? = null,
        val client_broker_id : ValidationInfoItem? = null,
        val client_address_identity_same : ValidationInfoItem? = null,
        val client_residence : ValidationInfoItem? = null,
        val client_province : ValidationInfoItem? = null,
        val client_city : ValidationInfoItem? = null,
        val client_address : ValidationInfoItem? = null,
        val client_address_mail_address_same : ValidationInfoItem? = null,
        val client_mail_country : ValidationInfoItem? = null,
        val client_mail_province : ValidationInfoItem? = null,
        val client_mail_city : ValidationInfoItem? = null,
        val client_mail_address : ValidationInfoItem? = null,
        val client_bank_country : ValidationInfoItem? = null,
        val client_bank_province : ValidationInfoItem? = null,
        val client_bank_city : ValidationInfoItem? = null,
        val client_bank : ValidationInfoItem? = null,
        val client_bank_name : ValidationInfoItem? = null,
        val client_bank_branch : ValidationInfoItem? = null,
        val client_bank_account_number : ValidationInfoItem? = null,
        val client_bank_rem_code : ValidationInfoItem? = null,
        var client_gov_id_copy : ValidationInfoItem? = null,
        var client_gov_id_copy_back : ValidationInfoItem? = null,
        var client_passport_copy_content : ValidationInfoItem? = null,
        var client_passport_copy_cover : ValidationInfoItem? = null,
        var client_bank_atmcard_copy : ValidationInfoItem? = null,
        var client_residence_proof : ValidationInfoItem? = null,
        val client_employment_status : ValidationInfoItem? = null,
        val client_job_nature : ValidationInfoItem? = null,
        val client_employer_name : ValidationInfoItem? = null,
        val client_employer_address : ValidationInfoItem? = null,
        val client_employer_tel : ValidationInfoItem? = null,
        val client_career_experience : ValidationInfoItem? = null,
        val client_annual_income : ValidationInfoItem? = null,
        val client_net_current_assets : ValidationInfoItem? = null,
        val client_expected_inv_amount : ValidationInfoItem? = null,
        val client_inv_knowledge : ValidationInfoItem? = null,
        val client_inv_exp_exchange : ValidationInfoItem? = null,
        val client_inv_exp_option : ValidationInfoItem? = null,
        val client_inv_exp_securities : ValidationInfoItem? = null,
        val client_inv_exp_futures : ValidationInfoItem? = null,
        val client_inv_exp_fund : ValidationInfoItem? = null,
        val client_inv_exp_bonds : ValidationInfoItem? = null,
        val client_inv_exp_commodity : ValidationInfoItem? = null,
        val client_inv_exp_other : ValidationInfoItem? = null,
        val client_signature : ValidationInfoItem? = null
    )

}
