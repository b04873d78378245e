package com.jaltanor.android.model

/**
 * Holds nested model types; JsonModel itself has no members. In ValidationInfo every field is
 * nullable, so a field with no validation details is null and callers must check before using it.
 * Only the six document-copy fields (the ID copy front and back, the passport content and cover
 * pages, the bank card copy and the residence proof) are var, so they can be replaced on an
 * existing instance. All other fields are fixed at construction. As a data class, two instances
 * are equal when every field is equal, and copy() can change single fields.
 */
class JsonModel {

    // Validation details for each field of the client form
    data class ValidationInfo(
            val client_nationality: ValidationInfoItem?,
            val client_gender: ValidationInfoItem?,
            val client_full_name: ValidationInfoItem?,
            val client_dob: ValidationInfoItem?,
            val client_gov_id_number: ValidationInfoItem?,
            val client_mobile_tel_code: ValidationInfoItem?,
            val client_mobile_tel: ValidationInfoItem?,
            val client_email: ValidationInfoItem?,
            val client_wechat: ValidationInfoItem?,
            val client_qq: ValidationInfoItem?,
            val client_broker_id: ValidationInfoItem?,
            val client_address_identity_same: ValidationInfoItem?,
            val client_residence: ValidationInfoItem?,
            val client_province: ValidationInfoItem?,
            val client_city: ValidationInfoItem?,
            val client_address: ValidationInfoItem?,
            val client_address_mail_address_same: ValidationInfoItem?,
            val client_mail_country: ValidationInfoItem?,
            val client_mail_province: ValidationInfoItem?,
            val client_mail_city: ValidationInfoItem?,
            val client_mail_address: ValidationInfoItem?,
            val client_bank_country: ValidationInfoItem?,
            val client_bank_province: ValidationInfoItem?,
            val client_bank_city: ValidationInfoItem?,
            val client_bank: ValidationInfoItem?,
            val client_bank_name: ValidationInfoItem?,
            val client_bank_branch: ValidationInfoItem?,
            val client_bank_account_number: ValidationInfoItem?,
            val client_bank_rem_code: ValidationInfoItem?,
            var client_gov_id_copy: ValidationInfoItem?,
            var client_gov_id_copy_back: ValidationInfoItem?,
            var client_passport_copy_content: ValidationInfoItem?,
            var client_passport_copy_cover: ValidationInfoItem?,
            var client_bank_atmcard_copy: ValidationInfoItem?,
            var client_residence_proof: ValidationInfoItem?,
            val client_employment_status: ValidationInfoItem?,
            val client_job_nature: ValidationInfoItem?,
            val client_employer_name: ValidationInfoItem?,
            val client_employer_address: ValidationInfoItem?,
            val client_employer_tel: ValidationInfoItem?,
            val client_career_experience: ValidationInfoItem?,
            val client_annual_income: ValidationInfoItem?,
            val client_net_current_assets: ValidationInfoItem?,
            val client_expected_inv_amount: ValidationInfoItem?,
            val client_inv_knowledge: ValidationInfoItem?,
            val client_inv_exp_exchange: ValidationInfoItem?,
            val client_inv_exp_option: ValidationInfoItem?,
            val client_inv_exp_securities: ValidationInfoItem?,
            val client_inv_exp_futures: ValidationInfoItem?,
            val client_inv_exp_fund: ValidationInfoItem?,
            val client_inv_exp_bonds: ValidationInfoItem?,
            val client_inv_exp_commodity: ValidationInfoItem?,
            val client_inv_exp_other: ValidationInfoItem?,
            val client_signature: ValidationInfoItem?)
}
