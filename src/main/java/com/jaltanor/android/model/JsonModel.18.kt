package com.jaltanor.android.model

// Nested validation types (ValidationInfo, ValidationInfoItem and ValidationInfoItemDetail)
// that describe which checks apply to each client field.
class JsonModel {

    /**
     * Only the six document-copy fields are public var, so code outside this class can read or
     * reassign just those; every other field is private val and can't be read from outside. Every
     * field is nullable, so a field may be null. Equality, hashCode and copy still cover all
     * fields, private ones included.
     */
    data class ValidationInfo(
        private val client_nationality: ValidationInfoItem?,
        private val client_gender: ValidationInfoItem?,
        private val client_full_name: ValidationInfoItem?,
        private val client_dob: ValidationInfoItem?,
        private val client_gov_id_number: ValidationInfoItem?,
        private val client_mobile_tel_code: ValidationInfoItem?,
        private val client_mobile_tel: ValidationInfoItem?,
        private val client_email: ValidationInfoItem?,
        private val client_wechat: ValidationInfoItem?,
        private val client_qq: ValidationInfoItem?,
        private val client_broker_id: ValidationInfoItem?,
        private val client_address_identity_same: ValidationInfoItem?,
        private val client_residence: ValidationInfoItem?,
        private val client_province: ValidationInfoItem?,
        private val client_city: ValidationInfoItem?,
        private val client_address: ValidationInfoItem?,
        private val client_address_mail_address_same: ValidationInfoItem?,
        private val client_mail_country: ValidationInfoItem?,
        private val client_mail_province: ValidationInfoItem?,
        private val client_mail_city: ValidationInfoItem?,
        private val client_mail_address: ValidationInfoItem?,
        private val client_bank_country: ValidationInfoItem?,
        private val client_bank_province: ValidationInfoItem?,
        private val client_bank_city: ValidationInfoItem?,
        private val client_bank: ValidationInfoItem?,
        private val client_bank_name: ValidationInfoItem?,
        private val client_bank_branch: ValidationInfoItem?,
        private val client_bank_account_number: ValidationInfoItem?,
        private val client_bank_rem_code: ValidationInfoItem?,
        var client_gov_id_copy: ValidationInfoItem?,
        var client_gov_id_copy_back: ValidationInfoItem?,
        var client_passport_copy_content: ValidationInfoItem?,
        var client_passport_copy_cover: ValidationInfoItem?,
        var client_bank_atmcard_copy: ValidationInfoItem?,
        var client_residence_proof: ValidationInfoItem?,
        private val client_employment_status: ValidationInfoItem?,
        private val client_job_nature: ValidationInfoItem?,
        private val client_employer_name: ValidationInfoItem?,
        private val client_employer_address: ValidationInfoItem?,
        private val client_employer_tel: ValidationInfoItem?,
        private val client_career_experience: ValidationInfoItem?,
        private val client_annual_income: ValidationInfoItem?,
        private val client_net_current_assets: ValidationInfoItem?,
        private val client_expected_inv_amount: ValidationInfoItem?,
        private val client_inv_knowledge: ValidationInfoItem?,
        private val client_inv_exp_exchange: ValidationInfoItem?,
        private val client_inv_exp_option: ValidationInfoItem?,
        private val client_inv_exp_securities: ValidationInfoItem?,
        private val client_inv_exp_futures: ValidationInfoItem?,
        private val client_inv_exp_fund: ValidationInfoItem?,
        private val client_inv_exp_bonds: ValidationInfoItem?,
        private val client_inv_exp_commodity: ValidationInfoItem?,
        private val client_inv_exp_other: ValidationInfoItem?,
        private val client_signature: ValidationInfoItem?
    )

    /**
     * Any rule here may be null, so check each one before reading its content. Only nullable is a
     * list of strings rather than a detail object, so it must be handled apart from the others.
     */
    data class ValidationInfoItem(
        val required: ValidationInfoItemDetail?,
        val required_if: ValidationInfoItemDetail?,
        val required_unless: ValidationInfoItemDetail?,
        val nullable: ArrayList<String>?,
        val regex: ValidationInfoItemDetail?,
        val before_or_equal: ValidationInfoItemDetail?,
    )

    /**
     * Both content and details are nullable, so read either only after a null check.
     */
    data class ValidationInfoItemDetail(
        val content: String?,
        val details: String?
    )
}
