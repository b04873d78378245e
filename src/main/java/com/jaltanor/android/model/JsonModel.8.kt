package com.jaltanor.android.model

import events.EventBusHelper

/**
 * Request models are nested, not inner, classes, so each can be built without a JsonModel
 * instance.
 */
class JsonModel {

    /** Free trading demo candidate **/
    class ReqTradingDemoApply {
        var client_demo_email: String? = null
            set(value) {
                field = value
                // The field is written before the post, so a subscriber that reads this object
                // back sees the new value. The post fires on every assignment, even when the value
                // is unchanged or null. Initial nulls come from the initializer, which skips the
                // setter, so constructing the object posts nothing.
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_demo_full_name: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_demo_qq: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_demo_wechat: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_demo_tel_code: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_demo_tel: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Each setter posts the same "onFieldUpdate" string as the other forms, so a subscriber can't
     * tell from the event alone which form changed.
     */
    class ReqRegisterStatus {
        var client_mobile_tel: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel_code: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_last_few_number: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Immutable, unlike the setter-based forms, so building or copying it posts no event.
     * client_dob is never null, while get_pdf defaults to null when not passed.
     */
    data class ReqRegisterTerms(
            val client_dob: String = "",
            val get_pdf: Boolean? = null
    )

    /**
     * @param [step] section on which verification was called
     */
    data class ReqRegisterValidation(
            val step: Int?,
            val client_nationality: Int?,
            val client_address_identity_same: Int? = null
    )

    /**
     * Mutable registration form state. Every property with a custom setter posts the same
     * "onFieldUpdate" string with no payload. A listener can't tell which field or which object
     * changed, so it has to re-read what it needs. Bulk assignment posts once per property set.
     */
    class ReqRegister {
        var client_full_name: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_gender: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_nationality: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_dob: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_number: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_address: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_city: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_province: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_residence: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_copy: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_copy_back: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_passport_copy_cover: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_passport_copy_content: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_residence_proof: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_atmcard_copy: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_email: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel_code: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        /**
         * client_wechat and client_qq have no custom setter, so assigning them posts no event,
         * unlike the wechat and qq fields of ReqTradingDemoApply.
         */
        var client_wechat: String? = null

        var client_qq: String? = null

        var client_mail_address: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mail_city: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mail_province: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mail_country: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_job_nature: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_employment_status: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_employer_name: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_employer_address: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_employer_tel: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_career_experience: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_futures: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_securities: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_exchange: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_bonds: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_fund: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_commodity: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_option: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_other: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_inv_knowledge: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_annual_income: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_expected_inv_amount: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_net_current_assets: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_name: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_account_number: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_branch: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_province: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_city: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_country: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_rem_code: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_signature: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        /**
         * step, client_id and client_address_mail_address_same are plain properties, so assigning
         * them posts nothing.
         */
        var step: Int? = null
        var client_id: String? = null
        var client_address_mail_address_same: Int? = null
        /**
         * Unlike the plain properties around it, this one posts "onFieldUpdate" on every
         * assignment.
         */
        var client_address_identity_same: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
        /**
         * These three are plain properties too, so changing them never posts an event.
         */
        var client_broker_id: String? = null
        var client_apply_referral_token: String? = null
        var update_required_field: String? = null
    }

    /**
     * Immutable with a non-null session, so a value must be supplied at construction and can't be
     * replaced later; use copy to change it.
     */
    data class ReqSocketToken(
            val session: String
    )

    /**
     * registration_token is non-null and has no default, so every caller must pass one.
     */
    data class ReqRegisterTokenVerify(
            val registration_token: String
    )
}
