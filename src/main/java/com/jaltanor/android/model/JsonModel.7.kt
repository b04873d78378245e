package com.jaltanor.android.model

import i5.AppPrefs
import u7.EventBusHelper

// Request models for client login, verification, password, deposit and newsletter calls.
// Editable fields post a field-update event when they change.
class JsonModel {
    /**
     * Unlike most requests here, the client id has no stored default and must be supplied by the
     * caller.
     */
    class ReqClientLogin(val client_id: String?, val password: String? = null, val token: String? = null)

    /**
     * Default arguments are evaluated on each constructor call, so every new request reads the
     * client id stored at that moment. Passing a client_id explicitly skips the prefs lookup.
     */
    class ReqClientBioAuthTokenVerify(val client_id: String? = AppPrefs.getClientId(null, 3, false), val token: String?, val uuid: String?, val manufacturer: String?, val model: String?, val type: String?)
    class ReqClientGovIdVerify(val client_id: String? = AppPrefs.getClientId(null, 3, false), val client_gov_id_number: String?)

    class ReqClientInfo() {
        /**
         * The client id is read from AppPrefs once, when the object is built. A later change to
         * the stored id does not reach an instance that already exists.
         */
        val client_id: String? = AppPrefs.getClientId(null, 3, false)

        /**
         * Fields declared without a custom setter, like this one, post no event when assigned, so
         * listeners are not told about their changes.
         */
        var client_province: String? = null

        var client_residence_proof_type: String? = null
        var client_residence_proof: String? = null
            set(value) {
                // Posting happens after the assignment, so a subscriber that reads this object on
                // "onFieldUpdate" sees the new value. The event is posted on every assignment,
                // even when the value is unchanged or null, and it does not say which field
                // changed.
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_residence: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_wechat: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_qq: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_live_stream_nickname: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
        var client_mail_address: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mail_province: String? = null

        var client_mail_city: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_mail_country: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_atmcard_copy_type: String? = null

        var client_bank_atmcard_copy: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_account_number: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_name: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_branch: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_rem_code: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank_province: String? = null

        var client_bank_city: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }

        var client_bank: String? = null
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

        var client_bank_country: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Both the client id and the token default to stored values, so a call with no arguments
     * verifies whatever login is currently saved.
     */
    class ReqClientLoginTokenVerify(val client_id: String? = AppPrefs.getClientId(null, 3, false), val token: String? = AppPrefs.getToken(null, 3, false))

    class ReqClientPasswordVerify(val client_id: String? = AppPrefs.getClientId(null, 3, false), val password: String?, val token: String?)

    /**
     * Every field starts as null and can be set after construction.
     */
    class ReqClientPasswordForget(var client_id: String? = null, var mt_client_id: String? = null, var gov_id: String? = null, var channel: String? = null)

    class ReqClientPassword(val client_id: String? = AppPrefs.getClientId(null, 3, false), val new_password: String?, val confirm_new_password: String?)

    class ReqClientMTPasswordVerify(val client_id: String? = AppPrefs.getClientId(null, 3, false), val mt_password: String?)

    class ReqClientMTPassword(val client_id: String? = AppPrefs.getClientId(null, 3, false), val new_mt_password: String?, val confirm_new_mt_password: String?, val investor: Int?)

    class ReqClientQRCode(val client_id: String? = AppPrefs.getClientId(null, 3, false), val token: String?)



    class ReqNewsletterRecord(val client_id: String? = AppPrefs.getClientId(null, 3, false), var option: String, var limit: Int, var offset: Int)

    class ReqNewsletterEdit(val client_id: String? = AppPrefs.getClientId(null, 3, false), var option: String, var record_id: String)

    class ReqNewsletterRecordDetail(val client_id: String? = AppPrefs.getClientId(null, 3, false), var record_id: String)


    class ReqClientVerifySend(
        val client_id: String? = AppPrefs.getClientId(null, 3, false),
        //bind field
        val client_mobile_tel: String? = null,              //国家区号+电话号码
        val client_mobile_tel_code: String? = null,
        val client_reserve_tel: String? = null,              //国家区号+电话号码
        val client_reserve_tel_code: String? = null,
        val client_email: String? = null,                       //电子邮箱
        val captcha: String? = null,
    )

    /**
     * This request carries no client id.
     */
    class ReqDemoEmailCheck(val client_demo_email: String?)


    class ReqDepositPay() {
        val client_id: String? = AppPrefs.getClientId(null, 3, false)
        // Deposit fields follow the same rule as ReqClientInfo: only properties with a setter post
        // "onFieldUpdate", and offline_receipt_type posts nothing.
        var setting_id: Int? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
        var deposit_currency: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
        var deposit_request_amount: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
        var offline_receipt_type: String? = null
        var offline_receipt: String? = null
            set(value) {
                field = value
                EventBusHelper.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Deposit id, receipt and type are all null until the caller assigns them.
     */
    class ReqDepositUploadReceipt(val client_id: String? = AppPrefs.getClientId(null, 3, false), var deposit_id: String? = null, var receipt: String? = null, var receipt_type: String? = null)

    class ReqLiveStreamIcon(val client_id: String? = AppPrefs.getClientId(null, 3, false), var icon: String?, var icon_type: String?)
}
