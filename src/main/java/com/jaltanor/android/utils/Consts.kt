/*
 * Holds the app's shared string constants: language codes, file names, environment names,
 * categories, form field names, currency and chat provider keys, and EventBus event names. Each is
 * a compile-time const val, so Kotlin copies the literal into every caller; after changing a
 * value, modules that use it must be rebuilt or they keep the old string. The Kotlin name and the
 * string do not always match, so callers rely on the value, not the name. Of these, the shown code
 * uses tc for the language choice, INTENT_CONTENT and url as Bundle keys, and onApiFailure as an
 * EventBus event.
 */
package com.jaltanor.android.utils

/**
 * 共用變數定義
 */
object Consts {

    /** url-intent: Title */
    const val INTENT_TITLE = "intent_title"

    /** url-intent: Format */
    const val INTENT_CONTENT = "intent_content"

    /** 語言 */
    const val tc = "tc"
    /**
     * ContextUtils compares the stored language only with tc, so sc and any other or missing value
     * all select the simplified Chinese locale.
     */
    const val sc = "sc"

    /** 檔案命名-使用者資訊 */
    const val UserDefaults = "UserDefaults"

    /** 檔案命名-相關鏈接資訊 */
    const val StaticDataListTC = "static_data_list_tc.json"
    /**
     * Each of these has a TC and an SC version that differ only in the suffix before .json, so a
     * lookup must pick the name that matches the current language.
     */
    const val StaticDataListSC = "static_data_list_sc.json"

    /** 檔案命名-其他參數 */
    const val AppsConfig = "apps_config.json"

    /** x-macro DEV環境, UAT環境, PRODUCTION環境 */
    const val DEV = "DEV"

    /**
     * The environment values are short upper-case codes, PRO rather than a full word, so any
     * comparison must use these exact strings.
     */
    const val UAT = "UAT"

    const val PRO = "PRO"

    /**
     * Lower-case, unlike the DEV, UAT and PRO values above.
     */
    const val release = "release"

    const val guest = "guest"
    /**
     * Together with guest, names the two user kinds; CustomerServiceUtils decides guest or member
     * through UserDataUtils.isGuest() rather than by comparing these strings.
     */
    const val member = "member"

    const val cms = "cms"

    /** staticDataList - category main */
    const val product = "product"
    const val bookmark = "bookmark"
    const val activity = "activity"
    const val register = "register"
    const val login = "login"
    const val deposit = "deposit"
    const val withdrawal = "withdrawal"
    const val bank_edit = "bank_edit"
    const val information_edit = "information_edit"
    /**
     * The value keeps its underscore, unlike the single-word categories above it.
     */
    const val cms_articles = "cms_articles"

    const val loadMore = "loadMore"
    const val refresh = "refresh"
    /**
     * loadMore, refresh and update are case-sensitive camel-case values, so they only match
     * strings spelled the same way.
     */
    const val update = "update"

    /**
     * CustomerServiceUtils uses this as the Bundle key for the customer-service link, so whatever
     * reads that Bundle must look up the same key.
     */
    const val url = "url"

    /** x-macro */
    const val format_error = "format_error"
    /**
     * The value is format_error_size, not size_error, so a search by value will not find this
     * name.
     */
    const val size_error = "format_error_size"

    /** x-macro api wheel type */
    const val all = "all"
    const val forex = "forex"
    const val metals = "metals"
    const val holiday = "holiday"
    const val trading = "trading"
    const val country = "country"
    const val province = "province"
    const val city = "city"
    const val city_province_id = "city_province_id"
    const val mail_country = "mail_country"
    const val mail_province = "mail_province"
    const val mail_city = "mail_city"
    const val employed = "employed"
    /**
     * The value uses a hyphen while the name uses an underscore.
     */
    const val self_employed = "self-employed"
    const val bank = "bank"
    const val us = "us"
    const val au = "au"
    const val cn = "cn"
    const val eu = "eu"
    const val de = "de"
    const val jp = "jp"
    const val ca = "ca"
    const val gb = "gb"
    const val euc = "euc"

    const val card = "card"

    /** x-macro register_status */
    const val failure = "failure"

    const val success = "success"

    /**
     * The value matches the name, but it is the field name register_status, not a status value
     * like failure or success above.
     */
    const val register_status = "register_status"

    /** x-macro deposit_status */
    const val read = "read"

    /**
     * The value is plain status, not deposit_status, which is defined separately below.
     */
    const val status = "status"

    const val image = "image"

    const val visitor = "visitor"

    const val investor = "investor"

    const val android = "android"

    const val online = "online"

    const val offline = "offline"

    const val sms = "sms"

    /**欄位 */
    const val country_id = "country_id"
    const val country_name = "country_name"
    const val province_id = "province_id"
    const val province_name = "province_name"
    const val city_id = "city_id"
    const val city_name = "city_name"
    const val bank_id = "bank_id"
    const val bank_name = "bank_name"

    /** 用户資料 */
    const val client = "client"
    const val name = "name"
    const val author = "author"
    const val client_name = "client_name"
    const val client_full_name = "client_full_name"
    const val client_rate = "client_rate" // 开户汇率
    const val client_dob = "client_dob" // 出生日期
    const val email = "email" // 郵箱
    const val gender = "gender" // 性別
    const val passport = "passport"
    const val mobile = "mobile" // 手機號碼
    /**
     * A second mobile key, kept apart from mobile with its own value.
     */
    const val mobile2 = "mobile2"
    const val client_annual_income = "client_annual_income" // 年收入
    const val client_net_current_assets = "client_net_current_assets" // 净流动资产
    const val client_employer_name = "client_employer_name" // 雇主名称
    const val client_employer_address = "client_employer_address" // 雇主地址
    const val client_career_experience = "client_career_experience" // 专业投资经验
    const val client_job_nature = "client_job_nature" // 工作性质
    const val client_employer_tel = "client_employer_tel" // 雇主電話
    const val client_signature = "client_signature"

    const val client_address = "client_address"

    /** 邮箱邮寄地址 */
    const val client_mail_address = "client_mail_address"
    const val client_mail_city = "client_mail_city"
    const val client_mail_province = "client_mail_province"
    const val client_mail_country = "client_mail_country"

    const val client_city = "client_city"
    const val client_province = "client_province"

    const val client_id = "client_id"
    const val client_broker_id = "client_broker_id"
    const val client_apply_referral_token = "client_apply_referral_token"
    const val client_live_stream_nickname = "client_live_stream_nickname"
    const val client_bank = "client_bank"
    const val client_email = "client_email"
    const val deposit_request_amount = "deposit_request_amount"
    const val deposit_currency = "deposit_currency"
    const val deposit_client_fullname = "deposit_client_fullname"
    const val deposit_status = "deposit_status"
    const val datetime = "datetime"
    const val share_content = "share_content"
    const val event = "event"
    const val message_id = "message_id"
    /**
     * Like the keys above it, this is a plain snake_case string; changing it changes the key for
     * every caller.
     */
    const val transaction_id = "transaction_id"

    const val deposit_currency_lang = "deposit_currency_lang"

    const val deposit_method = "deposit_method"
    const val client_wechat = "client_wechat"
    const val client_qq = "client_qq"
    const val client_bank_name = "client_bank_name"
    const val client_bank_branch = "client_bank_branch"
    const val client_bank_city = "client_bank_city"
    const val client_bank_province = "client_bank_province"
    const val client_bank_country = "client_bank_country"
    const val client_bank_address = "client_bank_address"
    const val client_bank_rem_code = "client_bank_rem_code"
    const val client_bank_account_number = "client_bank_account_number"

    const val client_nationality = "client_nationality"
    const val client_gender = "client_gender"
    const val client_mobile_tel = "client_mobile_tel"
    const val client_reserve_tel = "client_reserve_tel"

    /* 客戶本人頭像 */
    const val client_passport_copy_cover = "client_passport_copy_cover"

    /* 客戶證件內頁 */
    const val client_passport_copy_content = "client_passport_copy_content"

    const val client_gov_id_number = "client_gov_id_number" // 證件號碼
    const val client_gov_id_copy = "client_gov_id_copy" // 身份證正面
    const val client_gov_id_copy_back = "client_gov_id_copy_back" // 身份證背面
    const val client_employment_status = "client_employment_status" // 職業狀態
    const val client_bank_atmcard_copy = "client_bank_atmcard_copy" // 客戶銀行(借記卡)照片
    const val client_inv_knowledge = "client_inv_knowledge" // 投資经历
    const val client_amount = "client_amount"
    const val client_ccy = "client_ccy"
    const val client_expected_inv_amount = "client_expected_inv_amount" // 预计第一年投资金额
    const val client_inv_exp_fund = "client_inv_exp_fund" // 投资经验-基金/ETF
    const val client_inv_exp_bonds = "client_inv_exp_bonds" // 投资经验-债券
    const val client_inv_exp_securities = "client_inv_exp_securities" // 投资经验-証券
    const val client_inv_exp_futures = "client_inv_exp_futures" // 投资经验-期货
    const val client_inv_exp_option = "client_inv_exp_option" // 投资经验-期权
    const val client_inv_exp_exchange = "client_inv_exp_exchange" // 投资经验-外汇
    const val client_inv_exp_commodity = "client_inv_exp_commodity" // 投资经验-商品
    const val client_inv_exp_other = "client_inv_exp_other" // 投资经验-其它
    const val client_remarks = "client_remarks"
    const val client_address_mail_address_same = "client_address_mail_address_same" // 邮件地址是否与通讯地址相同
    const val client_address_identity_same = "client_address_identity_same" // 居住地址与有效证件上地址是否相同
    const val client_residence = "client_residence" // 现居国家/地区
    const val client_usdt_address = "client_usdt_address" // usdt 币钱包地址
    const val client_usdt_type = "client_usdt_type" // usdt 类型

    /**
     * Currency codes are lower-case, so matching upper-case codes needs a case change first.
     */
    const val usdt = "usdt"
    const val usd = "usd"
    const val rmb = "rmb"

    const val api = "api"

    const val client_residence_proof = "client_residence_proof" // 现居住地址证明

    const val zendesk = "zendesk"
    /**
     * CustomerServiceUtils matches the server's literal strings crisp and zendesk, which equal
     * these values, so changing a value here does not change that matching.
     */
    const val crisp = "crisp"
    const val TAG = "TAG"

    const val order_desc = "desc"
    /**
     * The values are desc and asc, without the order_ prefix in the names.
     */
    const val order_asc = "asc"
    const val index = "index"

    /**EventBus */
    const val onApiDomainChanged = "onApiDomainChanged"
    /**
     * CustomerServiceUtils posts this string itself as the EventBus event when a request fails, so
     * a subscriber must take String events and compare them with this value.
     */
    const val onApiFailure = "onApiFailure"
    const val onQuotesPriceChanged = "onQuotesPriceChanged"
    const val onInternetStateChanged = "onInternetStateChanged"
    const val onMessageBadgeChanged = "onMessageBadgeChanged"

    /**
     * A plain flag name with no on prefix, unlike the event names above.
     */
    const val isChanged = "isChanged"

    const val domain_name = "domain_name"

    const val editMode = "editMode"

    const val hint = "hint"

    /**
     * The only value here with a dot in it, so it must be matched with the dot.
     */
    const val extra_error = "extra.error"
}
