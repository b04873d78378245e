package com.jaltanor.android.model

import i5.AppPrefs
import u7.EventBusHelper

class JsonModel {

    /*
    獲取用戶登錄后token
     */
    data class ResClientLogin(
        val client_id: String? = null,
        val client_api_secret: String? = null,
        val client_full_name: String? = null,
        val bg_exp_menu:Boolean?=null,
        val client_apps_token: String? = null,
        val client_apps_login_token: String? = null,
        val live_stream_icon: LiveStreamIcon? = null
    )

    class ResClientMyAccountInfo(
        var icon_url: String? = null,
        var client_full_name: String? = null,
        var pending: String? = null,
        var newsletter: String? = null,
        val pending_count: Int? = null,
        val newsletter_count: Int? = null,
        val client_apps_products: String? = null
    )

    class ResClientPasswordInfo(
        val password: String?,
        val mt_password: String?,
        val mt_investor_password: String?
    )

    class ReqTransactionRecord(
        val client_id: String? = AppPrefs.generateId(null, 3, false),
        val offset: Int? = null,
        val limit: Int = 10,
        val status: Int? = null
    )




    class ReqWithdrawAmount {
        val client_id: String? = AppPrefs.generateId(null, 3, false)

        var method:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                // The field is stored before posting, so handlers of "onFieldUpdate" read the new
                // value. The event fires on every assignment, even an unchanged value or null.
                EventBusHelper.getInstance().post("onFieldUpdate")
            }

         var withdrawal_request_amount:String?=null
             set(value) {//對數據屬性方法的觀察
                 field=value
                 EventBusHelper.getInstance().post("onFieldUpdate")
             }
    }


    class ReqVerificationCodeVerify(
        val client_id: String? = AppPrefs.generateId(null, 3, false),
        val token: String? = null,
        val otp: String? = null,
        val client_usdt_type: String? = null,
        val client_usdt_address: String? = null
    )

    /**
     * Both values are nullable with no defaults, so callers must pass them explicitly, even as
     * null.
     */
    data class ReqWithdrawalCancel(
        val withdrawal_id: String?,
        val confirm: String?
    )

    /**
     * As a data class, client_id takes part in equals and hashCode. The default runs only when no
     * argument is passed.
     */
    data class Request(
        val client_id: String? = AppPrefs.generateId(null, 3, false)
    )

    data class RequestData(
        val data: String
    )

    class ReqVerificationCodeSend {
        /**
         * client_id is set once when the object is built and is never observed; later changes
         * behind AppPrefs do not reach this instance.
         */
        val client_id: String? = AppPrefs.generateId(null, 3, false)

       var channel:String?=null
           set(value) {//對數據屬性方法的觀察
               field=value
               // Every assignment posts one "onFieldUpdate", so filling several fields in a row
               // posts several events.
               EventBusHelper.getInstance().post("onFieldUpdate")
           }

        var client_email:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }
        var client_mobile_tel_code:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }

        var client_mobile_tel:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }


        var client_reserve_tel_code:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }

        var client_reserve_tel:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }


        var client_usdt_address:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }

        var client_usdt_type:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBusHelper.getInstance().post("onFieldUpdate")
            }
        /**
         * Unlike the other fields, captcha has no observing setter, so changing it posts no
         * "onFieldUpdate".
         */
        var captcha:Boolean?=null

    }

    class ResCaptcha(
        val captchaResult: Boolean?,
        val dismiss: Boolean?
    )

    class ReqTradingUrl(
        val domain: String?
    )

    /**
     * Every section can be null, so callers have to check each part before reading its fields.
     */
    class ResClientInfo(
        val personal: ResClientInfoPersonal?,
        val address: ResClientInfoAddress?,
        val bank: ResClientInfoBank?,
        val usdt: ResClientInfoUsdt?,
        val allow_update: ResClientInfoAllowUpdate?
    )

    class ResClientInfoAddress(
        val client_address: String?,
        val client_mail_address: String?,
        val client_residence: Int?,
        val client_mail_country: Int?
    )

    class ResClientInfoAllowUpdate(
        val client_address: Boolean?,
        val client_bank: Boolean?,
        val client_usdt: Boolean?,
        val allow_usdt: Boolean?
    )

    class ResClientInfoBank(
        val client_bank: String?,
        val client_bank_country: Int?
    )

    class ResClientInfoPersonal(
        val client_mobile_tel:String?,
        val client_reserve_tel:String?,
        val client_email:String?,
        val client_wechat:String?,
        val client_qq:String?,
        val client_live_stream_nickname: String?,
        val client_mobile_tel_code:String?,
        val client_reserve_tel_code: String?
    )

    class ResClientInfoUsdt(
        val client_usdt_address: String?
    )

}
