/*
 * Nested classes that hold structured data, nearly all as plain property holders with nullable
 * fields, and a few that derive their fields from constructor arguments. The holders never call
 * one another; they only nest one holder inside another, as with the structure trees, the
 * validation maps and the deposit and withdrawal replies. Several request holders fill client_id,
 * and one also fills its token, from UserDataUtils.model() when the caller omits them, so the
 * value read is the one stored at construction time. The mutable form holders post the String
 * "onFieldUpdate" to the default EventBus from their setters after storing the new value, so one
 * subscriber can react to any edit. Information, InformationItem and ClientRegistration add small
 * derivations and checks on top of their plain fields.
 */
package com.jaltanor.android.model

import android.graphics.drawable.Drawable
import android.text.InputType
import com.jaltanor.android.utils.UserDataUtils
import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * JsonModel has no members of its own and serves only as a namespace. Kotlin nested classes are
 * not inner, so each one is built as JsonModel.X(...) without a JsonModel instance.
 */
class JsonModel {
    /**
     * A node of the app structure tree. children maps keys to further AppStructureItem nodes, so
     * the tree can nest to any depth, and a branch ends where children is null. As a data class,
     * equals and hashCode walk the whole subtree, so comparing two large trees costs time in
     * proportion to their size. LinkedHashMap keeps the children in insertion order.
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
     * Two separate trees, guest and client, plus a Long version. ResVersionCheck carries a Long of
     * the same type named app_structure. All three fields default to null, so AppStructure() is an
     * empty structure with no version.
     */
    data class AppStructure(
        val version: Long? = null,
        val guest: LinkedHashMap<String, AppStructureItem>? = null,
        val client: LinkedHashMap<String, AppStructureItem>? = null
    )

    /**
     * Both versions are Strings, so any ordering of them needs parsing. Compared as plain text,
     * "10.0" sorts before "9.0" because '1' < '9'.
     */
    data class AppsInformation(
        val current_version: String?,
        val min_version: String?,
        val download_url: String?
    )

    /**
     * Holds per-platform info (ios, android), pairs of _sc/_tc strings, and three URL lists. The
     * URL fields are ArrayLists that can be null or empty, so a caller picking an entry must
     * handle both cases. maintenance_mode is a Boolean?, so a check written as maintenance_mode ==
     * true treats null the same as false.
     */
    data class AppsConfig(
        val ios: AppsInformation?,
        val android: AppsInformation?,
        val app_privacy_sc: String?,
        val app_privacy_tc: String?,
        val securityInformation_sc: String?,
        val securityInformation_tc: String?,
        val riskWarning_sc: String?,
        val riskWarning_tc: String?,
        val disclaimer_sc: String?,
        val disclaimer_tc: String?,
        val web_socket_url: ArrayList<String>?,
        val web_terminal_live_url: ArrayList<String>?,
        val web_terminal_demo_url: ArrayList<String>?,
        val livechat_verify_url: String?,
        val maintenance_mode: Boolean?
    )

    /**
     * Declared open so that CalendarBankRate can extend it. Every parameter defaults to null,
     * which gives the no-argument constructor the subclass calls. Prices, CPI and change points
     * are all Strings, so arithmetic on them needs parsing first.
     */
    open class CalendarBankRateItem(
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

    // The bank-rate rows of the calendar screen: the same fields as CalendarBankRateItem.
    class CalendarBankRate : CalendarBankRateItem()

    /**
     * A plain class, not a data class, so two AuthorItem objects with the same author_id are not
     * == to each other.
     */
    class AuthorItem(
        val author_id: String? = null,
        val author_name: String? = null
    )

    /**
     * Both the list and its elements are nullable (ArrayList<AvailableCurrencyItem?>?), so a loop
     * must skip null entries as well as handle a null list. default_currency is a bare String
     * rather than an index into the list.
     */
    class AvailableCurrency(
        val available_currency: ArrayList<AvailableCurrencyItem?>?,
        val default_currency: String?,
    )

    /**
     * Three independent nullable strings; nothing in this class ties symbol to currency.
     */
    class AvailableCurrencyItem(
        val currency: String?,
        val lang: String?,
        val symbol: String?,
    )

    // Nested data holder classes for calendar content, calendar data and events, calendar items,
    // country details, customer service details and the data feed.

    data class DataFeed(
        val notice: DataFeedItem?,
        val strategy: LinkedHashMap<String, DataFeedItem>?,
        val topic: LinkedHashMap<String, DataFeedItem>?,
        val expert: LinkedHashMap<String, DataFeedItem>?,
        var rapid_news: LinkedHashMap<String, String>?,
        val live_stream: DataFeedItem?,
        val app_banner: LinkedHashMap<String, DataFeedItem>?
    )

    /**
     * Both fields default to null, so CustomerService() builds an empty pair.
     */
    class CustomerService(
        val customer_service_key: String? = null,
        val url: String? = null
    )

    /**
     * Descriptive fields of one calendar indicator plus calendar_data, whose String keys map to
     * CalendarDataItem rows in insertion order. Property names are kept exactly as spelled
     * (calendar_paraghrase included), because renaming one changes the key that any name-based
     * serializer writes or reads.
     */
    class CalendarContent(
        val calendar_publish_org: String? = null,
        val calendar_affect: String? = null,
        val calendar_title: String? = null,
        val calendar_idx_period: String? = null,
        val calendar_unit: String? = null,
        val calendar_pic_interpret: String? = null,
        val calendar_paraghrase: String? = null,
        val calendar_res: String? = null,
        val calendar_idx_desc: String? = null,
        val calendar_country: String? = null,
        val calendar_update_period: String? = null,
        val calendar_idx_relevance: String? = null,
        val calendar_data: LinkedHashMap<String, CalendarDataItem>? = null,
        val share_url: String? = null,
    )

    /**
     * One dated set of previous, survey and actual values, all as nullable Strings, so any of them
     * can be absent in a row.
     */
    class CalendarDataItem(
        val calendar_publish_datetime: String? = null,
        val calendar_previous_price: String? = null,
        val calendar_survey_price: String? = null,
        val calendar_actual_price: String? = null,
    )

    /**
     * forecast_importance is a String here, while CalendarEvent holds forecast_importance as Int?,
     * so values do not move between the two types without conversion.
     */
    class CalendarEventItem(
        val forecast_flag: String? = null,
        val forecast_country: String? = null,
        val forecast_area: String? = null,
        val forecast_desc: String? = null,
        val forecast_importance: String? = null,
        val forecast_publish_datetime: String? = null,
        val country_code: String? = null
    )

    /**
     * A flat row that joins the descriptive fields of CalendarContent with the three price fields
     * of CalendarDataItem, plus calendar_id, calendar_flag and country_code.
     * calendar_idx_relevance is a String here but an Int? in Calendar.
     */
    class CalendarItem(
        val calendar_id: String? = null,
        val calendar_publish_org: String? = null,
        val calendar_update_period: String? = null,
        val calendar_affect: String? = null,
        val calendar_publish_datetime: String? = null,
        val calendar_unit: String? = null,
        val calendar_title: String? = null,
        val calendar_idx_period: String? = null,
        val calendar_idx_desc: String? = null,
        val calendar_country: String? = null,
        val calendar_pic_interpret: String? = null,
        val calendar_paraghrase: String? = null,
        val calendar_res: String? = null,
        val calendar_previous_price: String? = null,
        val calendar_survey_price: String? = null,
        val calendar_actual_price: String? = null,
        val calendar_idx_relevance: String? = null,
        val calendar_flag: String? = null,
        val country_code: String? = null
    )

    /**
     * A plain class with null defaults. Unlike CountryInfo it has no country_id or tel_code.
     */
    class CountryItem(
        val country: String? = null,
        val country_code: String? = null,
        val flag: String? = null
    )

    /**
     * Unlike CountryItem, this is a data class, so two instances with equal fields compare equal.
     * It has no defaults.
     */
    data class CountryInfo(
        val country_id: String?,
        val country_name: String?,
        val tel_code: String?,
        val flag: String?,
        val country_identity: String?,
        val country_code: String?
    )

    // Nested data holders for feed articles, rapid news maps, FAQ entries, deposit account and
    // gateway details, and page navigation targets.

    class Feed (
        val count: Int? = null,
        val latest_timestamp: Long? = null,
        val articles: LinkedHashMap<Int, FeedItem>? = null
    )

    /**
     * One entry of Feed.articles, which keys its entries by Int. time and publish_datetime are
     * separate Strings, and this class does not derive one from the other.
     */
    class FeedItem (
        val type: String? = null,
        val id: String? = null,
        val author: String? = null,
        val title: String? = null,
        val subtitle: String? = null,
        val time: String? = null,
        val publish_datetime: String? = null,
        val thumbnail_image: String? = null
    )

    /**
     * id and type are var, so they can be set after construction; the remaining fields are fixed
     * once built. items holds the article body blocks keyed by String, in insertion order.
     */
    class FeedDetail (
        var id: String? = null,
        var type: String? = null,
        val title: String? = null,
        val author: String? = null,
        val publish_datetime: String? = null,
        val items: LinkedHashMap<String, FeedDetailItem>? = null,
        val share_url: String? = null
    )

    /**
     * A single body block with the same five nullable fields as NewsletterRecordDetailItem. The
     * two are distinct types, so one cannot be passed where the other is expected.
     */
    class FeedDetailItem (
        val type: String? = null,
        val content: String? = null,
        val image: String? = null,
        val image_desc: String? = null,
        val video: String? = null
    )

    /**
     * Every field is nullable except image, which is a non-null String with no default, so Kotlin
     * code building a DataFeedItem must always pass an image value. As a data class, two items
     * compare equal only when all thirteen fields match.
     */
    data class DataFeedItem (
        val title: String?,
        val content: String?,
        val author_name: String?,
        val thumbnail_image: String?,
        val time: String?,
        val id: String?,
        val type: String?,
        val schedule_image: String?,
        val on_air: String?,
        val article_type: String?,
        val article_id: String?,
        val url: String?,
        val image: String
    )

    /**
     * Two nullable String-to-String maps. Both are var, so a holder can replace or clear either
     * one after construction, and since this is a data class, doing so changes its hashCode.
     */
    data class DataFeedRapidNews (
        var sc: LinkedHashMap<String, String>?,
        var tc: LinkedHashMap<String, String>?
    )

    /**
     * A navigation target built up step by step: every field except url is var and defaults to
     * null. It carries the same reminder, promotion and statement blocks as AppStructureItem.
     * isOnResume is a Boolean?, so it has three states: true, false and unset.
     */
    class DirectToPage (
        var levelTwoIndex: Int? = null,
        var levelThreeIndex: Int? = null,
        var typeKey: String? = null,
        var symbolCode: String? = null,
        val url: String? = null,
        var reminder: StructureReminder? = null,
        var promotion: StructurePromotion? = null,
        var statement: StructureStatement? = null,
        var isOnResume: Boolean? = null
    )

    /**
     * A category title plus its questions, kept in insertion order by key.
     */
    class FAQItem (
        val category_title: String? = null,
        val faq: LinkedHashMap<String, FAQItemDetail>? = null
    )

    /**
     * Mixes fixed content (title, content) with mutable view state (height, isExpanded, isSection,
     * background, isLast), so the same object can carry expansion and layout state across redraws.
     * height starts at 0 and every flag starts at false. background holds a reference to an
     * Android Drawable for as long as the item lives.
     */
    class FAQItemDetail(
        var height: Int = 0,
        var isExpanded: Boolean = false,
        var isSection: Boolean = false,
        var background: Drawable? = null,
        val title: String? = null,
        val content: String? = null,
        var isLast: Boolean = false
    )

    /**
     * Four display strings; amount is text rather than a number. ResWithdrawAmount reuses this
     * type for amount_info.
     */
    class DepositAccountInfo (
        val label: String? = null,
        val symbol: String? = null,
        val amount: String? = null,
        val full_text: String? = null
    )

    /**
     * reminder and tandc are lists of lines rather than single strings. setting_id is an Int?, the
     * same type that ReqDepositPay.setting_id has.
     */
    class DepositGateway(
        val setting_id: Int? = null,
        val deposit_gateway_tag: String? = null,
        val deposit_gateway_type: String? = null,
        val deposit_gateway_icon: String? = null,
        val deposit_gateway_label: String? = null,
        val deposit_gateway_reminder: ArrayList<String>? = null,
        val deposit_gateway_tandc: ArrayList<String>? = null
    )

    /**
     * Versioned like AppStructure, but guest and client are each a PageStructureRoot of page maps
     * instead of a tree of nodes.
     */
    data class PageStructure(
        val version: Long? = null,
        val guest: PageStructureRoot? = null,
        val client: PageStructureRoot? = null
    )

    /**
     * Pairs the app_module_class string with optional parameters. Only app_module_class lacks a
     * default, so it must always be passed, even if as null.
     */
    data class PageStructureItem(
        val app_module_class: String?,
        val app_page_module_parameter: PageStructureModule? = null
    )

    /**
     * The parameters of every module kind in one holder; each field defaults to null, so a module
     * fills only the fields it uses. blocks maps keys to PageStructureShortcutBlocks in insertion
     * order.
     */
    data class PageStructureModule(
        val category: LinkedHashMap<String, String>? = null,
        val symbol: LinkedHashMap<String, String>? = null,
        val remark: String? = null,
        val image: String? = null,
        val upper_categories: LinkedHashMap<String, String>? = null,
        val lower_categories: String? = null,
        val header: String? = null,
        val content: String? = null,
        val title: String? = null,
        val blocks: LinkedHashMap<String, PageStructureShortcutBlocks>? = null
    )

    /**
     * A single optional URL. ResLogin nests this type as live_stream_icon.
     */
    data class LiveStreamIcon(
        val icon_url: String? = null//直播图标路径
    )

    data class LatestBarItem(
        val open: String = "",
        val high: String = "",
        val low: String = "",
        val close: String = "",
        val datetime: String = ""
    )

    /**
     * is_read is var, so a list can mark a record as read locally without refetching;
     * is_importance is fixed at construction.
     */
    class NewsletterRecord(
        val newsletter_record_id: String? = null,
        val newsletter_record_title: String? = null,
        val newsletter_record_scheduled_push_datetime: String? = null,
        val display_time: String? = null,
        val preview_content: String? = null,
        var is_read: Boolean? = null,
        val is_importance: Boolean? = null
    )

    /**
     * items is an ordered ArrayList, where FeedDetail keys its blocks in a map.
     */
    class NewsletterRecordDetail(
        val title: String? = null,
        val display_datetime: String? = null,
        val items: ArrayList<NewsletterRecordDetailItem>? = null
    )

    /**
     * The same five nullable fields as FeedDetailItem, under a separate type.
     */
    class NewsletterRecordDetailItem(
        val type: String? = null,
        val content: String? = null,
        val image: String? = null,
        val image_desc: String? = null,
        val video: String? = null
    )

    /**
     * Three page maps; each one is null when the page has no entries and otherwise keeps its
     * modules in insertion order.
     */
    data class PageStructureRoot(
        val homepage: LinkedHashMap<String, PageStructureItem>? = null,
        val myaccount: LinkedHashMap<String, PageStructureItem>? = null,
        val capital_management: LinkedHashMap<String, PageStructureItem>? = null
    )

    /**
     * type through subheader default to null, but promotion, statement, event and event_params
     * have no default. A Kotlin caller must therefore pass those four explicitly, even as null,
     * and because they are mixed in among defaulted parameters, positional calls are awkward and
     * named arguments are the practical form.
     */
    data class PageStructureShortcutBlocks(
        val type: String? = null,
        val type_key: String? = null,
        val effect: String? = null,
        val url: String? = null,
        val icon: String? = null,
        val reminder: StructureReminder? = null,
        val promotion: StructurePromotion?,
        val statement: StructureStatement?,
        val header: String? = null,
        val subheader: String? = null,
        val event: String?,
        val event_params: LinkedHashMap<String, String>?
    )

    /**
     * All five fields are required arguments with nullable types, so the constructor takes five
     * values with no defaults.
     */
    data class PrivacyPolicy(
        val url: String?,
        val title: String?,
        val content: String?,
        val btn1_title: String?,
        val btn2_title: String?
    )

    /**
     * options is a list of maps, one String-to-String map per option. The next type stores its
     * options as bare strings instead.
     */
    data class QuestionnaireItem(
        val lang: String?,
        val type: String?,
        val placeholder: String?,
        val options: ArrayList<LinkedHashMap<String, String>>?
    )

    /**
     * The same shape as QuestionnaireItem except that options is a flat list of Strings.
     * QuestionnaireList picks one of the two types for each question.
     */
    data class QuestionnaireStringOptionsItem(
        val lang: String?,
        val type: String?,
        val placeholder: String?,
        val options: ArrayList<String>?
    )

    /**
     * Groups the payload types. The request classes' client_id default runs UserDataUtils.model()
     * at each construction, so an instance keeps whatever that call returned then.
     */

    /**
     * Every field is nullable, so a key absent from the payload stays null. Career and
     * investment-experience fields use QuestionnaireStringOptionsItem; the rest use QuestionnaireItem.
     */
    data class QuestionnaireList (
        val client_employment_status: QuestionnaireItem?,
        val client_job_nature: QuestionnaireItem?,
        val client_employer_name: QuestionnaireItem?,
        val client_employer_address: QuestionnaireItem?,
        val client_employer_tel: QuestionnaireItem?,
        val client_career_experience: QuestionnaireStringOptionsItem?,
        val client_annual_income: QuestionnaireItem?,
        val client_net_current_assets: QuestionnaireItem?,
        val client_expected_inv_amount: QuestionnaireItem?,
        val client_inv_knowledge: QuestionnaireItem?,
        val client_inv_exp_exchange: QuestionnaireStringOptionsItem?,
        val client_inv_exp_option: QuestionnaireStringOptionsItem?,
        val client_inv_exp_securities: QuestionnaireStringOptionsItem?,
        val client_inv_exp_futures: QuestionnaireStringOptionsItem?,
        val client_inv_exp_fund: QuestionnaireStringOptionsItem?,
        val client_inv_exp_bonds: QuestionnaireStringOptionsItem?,
        val client_inv_exp_commodity: QuestionnaireStringOptionsItem?,
        val client_inv_exp_other: QuestionnaireStringOptionsItem?
    )

    /**
     * RAPID NEWS
     */
    class RapidNews(
        val count: Int? = null,
        val latest_timestamp: Long? = null,
        val articles: LinkedHashMap<Int, RapidNewsItem>? = null
    )

    /**
     * news_important_level and news_is_short are Strings here, while NewsFeed holds the same-named
     * fields as Int?, so the two do not map onto each other without conversion.
     */
    class RapidNewsItem(
        val news_id: String? = null,
        val news_publish_datetime: String? = null,
        val news_important_level: String? = null,
        val news_current_value: String? = null,
        val news_previous_value: String? = null,
        val news_forecast_value: String? = null,
        val news_is_short: String? = null,
        val news_flag: String? = null,
        val news_title: String? = null,
        val news_country: String? = null,
        val news_analysis: String? = null,
        val country_code: String? = null
    )

    /**
     * REQUEST CLIENT APPS PRODUCTS
     */
    class ReqClientAppsProducts(
        val client_id: String? = UserDataUtils.model().client_id,
        var client_apps_products: String?
    )

    /**
     * REQUEST CLIENT BIOMETRIC AUTH SEND CODE
     */
    class ReqClientBioAuthCodeSend(
        val client_id: String? = UserDataUtils.model().client_id,
        val captcha: Boolean? = null
    )

    /**
     * REQUEST CLIENT BIOMETRIC AUTH VERIFY CODE
     */
    class ReqClientBioAuthCodeVerify(
        val client_id: String? = UserDataUtils.model().client_id,
        val token: String? = null,
        val otp: String? = null
    )

    // Request models for client login, verification, password, deposit and newsletter calls.
    // Editable fields post a field-update event when they change.
    class ReqClientLogin(val client_id: String?, val password: String? = null, val token: String? = null)

    /**
     * Default arguments are evaluated on each constructor call, so every new request reads the
     * client id stored at that moment. Passing a client_id explicitly skips the stored-id lookup.
     */
    class ReqClientBioAuthTokenVerify(val client_id: String? = UserDataUtils.model().client_id, val token: String?, val uuid: String?, val manufacturer: String?, val model: String?, val type: String?)
    /**
     * client_id falls back to the stored id, while client_gov_id_number has no default and must be
     * passed, even if as null.
     */
    class ReqClientGovIdVerify(val client_id: String? = UserDataUtils.model().client_id, val client_gov_id_number: String?)

    /**
     * Has an empty primary constructor and keeps all its state in body properties. Each
     * initializer writes its backing field directly, so building an instance posts no event; only
     * later assignments through setters do.
     */
    class ReqClientInfo() {
        /**
         * The client id is read from UserDataUtils once, when the object is built. A later change to
         * the stored id does not reach an instance that already exists.
         */
        val client_id: String? = UserDataUtils.model().client_id

        // A plain property: assigning client_province posts no event, unlike most of the other
        // fields in this class.
        var client_province: String? = null

        // Plain as well, so changing the proof type alone does not notify subscribers; only
        // setting client_residence_proof does.
        var client_residence_proof_type: String? = null
        // From here on, most fields use the same observed setter.
        var client_residence_proof: String? = null
            set(value) {
                // The value is stored before the event is posted, so a subscriber that reads this
                // object when the event arrives sees the new value.
                field = value
                // The event is the bare String "onFieldUpdate", carrying neither the field name
                // nor the instance, so a subscriber cannot tell which field or which form changed.
                // It posts on every assignment, including one that writes the same value again.
                EventBus.getDefault().post("onFieldUpdate")
            }

        // client_residence is an Int? here but a String? in ClientRegistration and
        // ClientInformationPersonal, so copying between them needs conversion.
        var client_residence: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_wechat: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_qq: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_live_stream_nickname: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
        var client_mail_address: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        // Plain: a new client_mail_province posts nothing, while the neighbouring mail fields do.
        var client_mail_province: String? = null

        var client_mail_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        // The country is an Int? here, the same type as ResClientInfoAddress.client_mail_country.
        var client_mail_country: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        // Plain: only client_bank_atmcard_copy below notifies subscribers, not its type field.
        var client_bank_atmcard_copy_type: String? = null

        var client_bank_atmcard_copy: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_account_number: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_name: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_branch: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_rem_code: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        // Plain: a change of bank province posts nothing.
        var client_bank_province: String? = null

        var client_bank_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_address: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        // An Int?, like ResClientInfoBank.client_bank_country; ClientInformationBank holds the
        // same value as a String?.
        var client_bank_country: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Each default calls UserDataUtils.model() on its own, so when both arguments are omitted, the
     * id and token come from two separate reads of the stored model.
     */
    class ReqClientLoginTokenVerify(val client_id: String? = UserDataUtils.model().client_id, val token: String? = UserDataUtils.model().client_api_secret)

    /**
     * client_id defaults to the stored id; password and token must be passed, even as null.
     */
    class ReqClientPasswordVerify(val client_id: String? = UserDataUtils.model().client_id, val password: String?, val token: String?)

    /**
     * Unlike its neighbours, client_id here defaults to null rather than the stored id, and all
     * four fields are var, so they can be filled after construction without any event.
     */
    class ReqClientPasswordForget(var client_id: String? = null, var mt_client_id: String? = null, var gov_id: String? = null, var channel: String? = null)

    /**
     * Carries both new_password and confirm_new_password; this class does not compare them.
     */
    class ReqClientPassword(val client_id: String? = UserDataUtils.model().client_id, val new_password: String?, val confirm_new_password: String?)

    /**
     * Only the stored-id default and a single required mt_password.
     */
    class ReqClientMTPasswordVerify(val client_id: String? = UserDataUtils.model().client_id, val mt_password: String?)

    /**
     * investor is an Int? with no default, so it must be passed, even as null.
     */
    class ReqClientMTPassword(val client_id: String? = UserDataUtils.model().client_id, val new_mt_password: String?, val confirm_new_mt_password: String?, val investor: Int?)

    /**
     * client_id defaults to the stored id; token is required.
     */
    class ReqClientQRCode(val client_id: String? = UserDataUtils.model().client_id, val token: String?)

    /**
     * option, limit and offset are non-null and have no defaults, so every newsletter page request
     * names its paging values explicitly.
     */
    class ReqNewsletterRecord(val client_id: String? = UserDataUtils.model().client_id, var option: String, var limit: Int, var offset: Int)

    /**
     * option and record_id are non-null var, so one instance can be reused for another record.
     */
    class ReqNewsletterEdit(val client_id: String? = UserDataUtils.model().client_id, var option: String, var record_id: String)

    /**
     * record_id is a non-null var and client_id falls back to the stored id.
     */
    class ReqNewsletterRecordDetail(val client_id: String? = UserDataUtils.model().client_id, var record_id: String)

    /**
     * captcha is a String? here, while ReqClientBioAuthCodeSend and ReqVerificationCodeSend type
     * their captcha as Boolean?.
     */
    class ReqClientVerifySend(
        val client_id: String? = UserDataUtils.model().client_id,
        //bind field
        val client_mobile_tel: String? = null,              //国家区号+电话号码
        val client_mobile_tel_code: String? = null,
        val client_reserve_tel: String? = null,              //国家区号+电话号码
        val client_reserve_tel_code: String? = null,
        val client_email: String? = null,                       //电子邮箱
        val captcha: String? = null,
    )

    /**
     * The only field is the email to check; there is no client_id.
     */
    class ReqDemoEmailCheck(val client_demo_email: String?)

    /**
     * The six leading parameters override the fields of the same name; callers pass null, so those
     * fields take the stored client id and the deposit values (the gateway id goes out as setting_id,
     * the receipt image and its type as offline_receipt and offline_receipt_type).
     */
    class ReqDepositPay(
        client_id: String? = null,
        setting_id: Int? = null,
        deposit_currency: String? = null,
        deposit_request_amount: String? = null,
        offline_receipt_type: String? = null,
        offline_receipt: String? = null,
        depositType: String,
        depositCurrency: String,
        depositRequestAmount: String,
        depositGatewayId: Int,
        base64: String? = null,
        imageType: String? = null
    ) {
        // An explicit id wins, and null falls back to the stored id, which can itself be null.
        // ReqDepositPay(client_id = null, …) therefore reads UserDataUtils.model().client_id once,
        // at construction.
        val client_id: String? = client_id ?: UserDataUtils.model().client_id
        // deposit_gateway_type has no override parameter and comes only from depositType; it is a
        // val, so it never changes or posts.
        val deposit_gateway_type: String? = depositType
        // The override, or else depositGatewayId. With setting_id = null and depositGatewayId = 7,
        // the field starts at 7; since depositGatewayId is a non-null Int, the field starts
        // non-null even though its type is Int?.
        var setting_id: Int? = setting_id ?: depositGatewayId
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
        // The override, or else depositCurrency; the field starts non-null because depositCurrency
        // is a non-null String. This initializer writes the backing field, so it posts no event.
        var deposit_currency: String? = deposit_currency ?: depositCurrency
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
        // The same fallback for the amount: a null deposit_request_amount with
        // depositRequestAmount = "100" leaves "100".
        var deposit_request_amount: String? = deposit_request_amount ?: depositRequestAmount
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
        // Falls back to imageType, which can itself be null, so the field may start null. It is a
        // plain var, so changing it posts nothing.
        var offline_receipt_type: String? = offline_receipt_type ?: imageType
        // The receipt comes from offline_receipt, or else base64; when both are null, it stays
        // null until set through the observed setter.
        var offline_receipt: String? = offline_receipt ?: base64
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * All three deposit fields are var with null defaults and plain accessors, so none of them
     * posts an event.
     */
    class ReqDepositUploadReceipt(val client_id: String? = UserDataUtils.model().client_id, var deposit_id: String? = null, var receipt: String? = null, var receipt_type: String? = null)

    /**
     * icon and icon_type are required but nullable, and both are var.
     */
    class ReqLiveStreamIcon(val client_id: String? = UserDataUtils.model().client_id, var icon: String?, var icon_type: String?)

    /** Free trading demo candidate **/
    class ReqTradingDemoApply {
        /**
         * Has no client_id at all. Each of its six fields posts "onFieldUpdate" when assigned.
         */
        var client_demo_email: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_demo_full_name: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_demo_qq: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_demo_wechat: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_demo_tel_code: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_demo_tel: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Three observed fields with no client_id; every assignment posts the event.
     */
    class ReqRegisterStatus {
        var client_mobile_tel: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel_code: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_last_few_number: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
    }

    /**
     * Immutable, unlike the setter-based forms, so building or copying it posts no event.
     * client_dob is never null, while pdf defaults to null when not passed.
     */
    data class GetRegisterClientTermsAndConditions(
            val client_dob: String = "",
            val pdf: Boolean? = null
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
     * The registration form with observed setters, starting empty. client_id here is a plain null,
     * not the stored id.
     */
    class ReqRegister {
        var client_full_name: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_gender: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_nationality: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_dob: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_number: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_address: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_province: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_residence: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_copy: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_gov_id_copy_back: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_passport_copy_cover: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_passport_copy_content: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_residence_proof: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_atmcard_copy: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_email: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel_code: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        /**
         * client_wechat and client_qq are plain, so editing them posts nothing, unlike the contact
         * fields around them.
         */
        var client_wechat: String? = null

        var client_qq: String? = null

        var client_mail_address: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mail_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mail_province: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mail_country: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_job_nature: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_employment_status: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_employer_name: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_employer_address: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_employer_tel: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        /**
         * Questionnaire answers in this class are Int? for career experience and every inv_exp
         * field. ClientRegistration keeps the same Int types for these fields.
         */
        var client_career_experience: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_futures: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_securities: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_exchange: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_bonds: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_fund: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_commodity: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_option: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_exp_other: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_inv_knowledge: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        /**
         * client_annual_income, client_expected_inv_amount and client_net_current_assets are Int?
         * here but String? in ClientRegistration, so copying them across needs conversion.
         */
        var client_annual_income: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_expected_inv_amount: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_net_current_assets: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_name: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_account_number: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_branch: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_province: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_city: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_country: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_bank_rem_code: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_signature: String? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }

        /**
         * step through update_required_field are mostly plain: only client_address_identity_same
         * posts when assigned.
         */
        var step: Int? = null
        var client_id: String? = null
        var client_address_mail_address_same: Int? = null
        /**
         * Observed, unlike client_address_mail_address_same just above it, so only a change to
         * this flag notifies subscribers.
         */
        var client_address_identity_same: Int? = null
            set(value) {
                field = value
                EventBus.getDefault().post("onFieldUpdate")
            }
        var client_broker_id: String? = null
        var client_apply_referral_token: String? = null
        var update_required_field: String? = null
    }

    /**
     * Immutable with a non-null csrf_token, so a value must be supplied at construction and can't be
     * replaced later; use copy to change it.
     */
    data class ReqSocketToken(
            val csrf_token: String
    )

    /**
     * registration_token is a non-null String with no default, so one must be supplied at
     * construction.
     */
    data class VerifyRegistrationToken(
            val registration_token: String
    )

    /*
    獲取用戶登錄后token
     */
    data class ResLogin(
        val client_id: String? = null,
        val client_api_secret: String? = null,
        val client_full_name: String? = null,
        val bg_exp_menu:Boolean?=null,
        val client_apps_token: String? = null,
        val client_apps_login_token: String? = null,
        val live_stream_icon: LiveStreamIcon? = null
    )

    /**
     * The first four fields are var, so the screen can overwrite them locally. The counts are
     * Int?, separate from the pending and newsletter Strings.
     */
    class ResClientMyAccountInfo(
        var icon_url: String? = null,
        var client_full_name: String? = null,
        var pending: String? = null,
        var newsletter: String? = null,
        val pending_count: Int? = null,
        val newsletter_count: Int? = null,
        val client_apps_products: String? = null
    )

    /**
     * Three required, nullable strings.
     */
    class ResClientPasswordInfo(
        val password: String?,
        val mt_password: String?,
        val mt_investor_password: String?
    )

    /**
     * limit defaults to 10 and offset and status to null. ReqTransactionRecord(offset = 20)
     * therefore builds limit 10, offset 20 and a null status.
     */
    class ReqTransactionRecord(
        val client_id: String? = UserDataUtils.model().client_id,
        val offset: Int? = null,
        val limit: Int = 10,
        val status: Int? = null
    )

    /**
     * client_id is read once, when the object is built. The two observed fields post on every
     * assignment.
     */
    class ReqWithdrawAmount {
        val client_id: String? = UserDataUtils.model().client_id

        var method:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

         /**
          * The amount is kept as text, so any numeric check must parse it.
          */
         var withdrawal_request_amount:String?=null
             set(value) {//對數據屬性方法的觀察
                 field=value
                 EventBus.getDefault().post("onFieldUpdate")
             }
    }

    /**
     * Every field has a default; only client_id reads stored data.
     */
    class ReqVerificationCodeVerify(
        val client_id: String? = UserDataUtils.model().client_id,
        val token: String? = null,
        val otp: String? = null,
        val client_usdt_type: String? = null,
        val client_usdt_address: String? = null
    )

    /**
     * The same withdrawal_id and confirm pair as ResWithdrawalCancel, but without any client_id.
     */
    data class ReqWithdrawalCancel(
        val withdrawal_id: String?,
        val confirm: String?
    )

    /**
     * Both defaults call UserDataUtils.model(). copy() on this data class keeps the values already
     * held rather than re-reading them, so Request().copy(lang = "x") keeps the client_id captured
     * when the first object was built.
     */
    data class Request(
        val client_id: String? = UserDataUtils.model().client_id,
        val lang: String? = UserDataUtils.model().lang
    )

    /**
     * Wraps a single non-null String with no default.
     */
    data class RequestData(
        val data: String
    )

    class ReqVerificationCodeSend {
        /**
         * client_id is set once when the object is built and is never observed; later changes
         * behind UserDataUtils do not reach this instance.
         */
        val client_id: String? = UserDataUtils.model().client_id

       /**
        * channel and the contact fields below each post when assigned.
        */
       var channel:String?=null
           set(value) {//對數據屬性方法的觀察
               field=value
               EventBus.getDefault().post("onFieldUpdate")
           }

        var client_email:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }
        var client_mobile_tel_code:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_mobile_tel:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_reserve_tel_code:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_reserve_tel:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_usdt_address:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }

        var client_usdt_type:String?=null
            set(value) {//對數據屬性方法的觀察
                field=value
                EventBus.getDefault().post("onFieldUpdate")
            }
        /**
         * captcha is plain, so toggling it posts no event.
         */
        var captcha:Boolean?=null

    }

    /**
     * Two Boolean? flags, so each can be true, false or unset.
     */
    class ResCaptcha(
        val captchaResult: Boolean?,
        val dismiss: Boolean?
    )

    /**
     * domain is the only field and is nullable.
     */
    class ReqTradingUrl(
        val domain: String?
    )

    /**
     * Five independent sections, any of which may be null, so each needs its own check.
     */
    class ResClientInfo(
        val personal: ResClientInfoPersonal?,
        val address: ResClientInfoAddress?,
        val bank: ResClientInfoBank?,
        val usdt: ResClientInfoUsdt?,
        val allow_update: ResClientInfoAllowUpdate?
    )

    /**
     * client_residence and client_mail_country are Int? here, whereas ClientInformationPersonal
     * holds them as String?.
     */
    class ResClientInfoAddress(
        val client_address: String?,
        val client_mail_address: String?,
        val client_residence: Int?,
        val client_mail_country: Int?
    )

    /**
     * Nullable flags, so a test written as flag == true treats a missing flag as false.
     */
    class ResClientInfoAllowUpdate(
        val client_address: Boolean?,
        val client_bank: Boolean?,
        val client_usdt: Boolean?,
        val allow_usdt: Boolean?
    )

    /**
     * client_bank_country is an Int?, matching ReqClientInfo.client_bank_country.
     */
    class ResClientInfoBank(
        val client_bank: String?,
        val client_bank_country: Int?
    )

    /**
     * Contact fields of the personal section, all nullable; the tel codes are kept apart from the
     * numbers.
     */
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

    /**
     * Holds only the address, with no type field.
     */
    class ResClientInfoUsdt(
        val client_usdt_address: String?
    )

    // Nested data models for deposits, latest bars, client questionnaire status, newsletter counts,
    // registration status and registration terms.

    class ResDepositCheckAllow(
        val available_currency: ArrayList<AvailableCurrency>?
    )

    /**
     * Every field defaults to null, so an empty reply builds without arguments.
     */
    class ResDepositConfirm(
        val deposit_gateway_type: String? = null,
        val deposit_currency: String? = null,
        val deposit_id: String? = null,
        val deposit_request_token: String? = null,
        val url: String? = null
    )

    /**
     * Lists DepositGatewayItem, a separate type from DepositGateway.
     */
    class ResDepositGateway(
        val deposit_gateways: ArrayList<DepositGatewayItem>? = null
    )

    /**
     * Wraps ResLatestBarData, so bars are reached through data?.data.
     */
    data class ResLatestBar(
        val data: ResLatestBarData? = null
    )

    /**
     * The four strings default to "" while the bar list defaults to null, so an empty reply gives
     * blank labels and no list.
     */
    data class ResLatestBarData(
        val start_date: String = "",
        val end_date: String = "",
        val type: String = "",
        val symbol: String = "",
        val data: ArrayList<LatestBarItem>? = null
    )

    /**
     * A single optional URL.
     */
    class ResLiveStreamUrl(
        val live_stream_url: String? = null
    )

    /**
     * Two Int? counts, each null when absent.
     */
    class ResNewsletterCount(
        val all: Int? = null,
        val importance: Int? = null
    )

    /**
     * option is var while the other fields are fixed. validation_info reuses the ValidationInfo
     * type.
     */
    class ResClientQuestionnaireStatus(
        val is_completed: Boolean? = null,
        var option: String? = null,
        val validation_info: ValidationInfo? = null
    )

    /**
     * Most String fields default to "" rather than null, but their types stay nullable, so an
     * explicit null can still arrive. client_info reuses ClientRegistration, and step_list is a
     * read-only List.
     */
    data class ApplyStatus(
        val client_id: String? = "",
        val client_full_name: String? = "",
        val client_apply_status: Int? = null,
        val client_apply_datetime: String? = "",
        val client_info: ClientRegistration? = null,
        val apply_remark: String? = "",
        val publish_datetime: String? = "",
        val update_required_field: String? = "",
        val step_list: List<String>? = null,
        val client_apply_result_datetime: String? = "",
        val popup_info: PopupInfo? = null
    )

    /**
     * content and popup_info have defaults, but title and pdf do not, so those two must be passed.
     */
    data class RegisterClientTermsAndConditions(
        val title: String?,
        val content: ArrayList<ResRegisterTermsItem>? = null,
        val pdf: LinkedHashMap<String, String>?,
        val popup_info: PopupInfo? = null,
    )

    /**
     * index is a non-null String, so sorting by it is textual: "10" comes before "2".
     */
    data class ResRegisterTermsItem(
        val index: String,
        val content: String?,
    )

    /**
     * A single ValidationInfo, null by default.
     */
    data class ResRegisterValidation(
        val validation_info: ValidationInfo? = null
    )

    /**
     * broker_id is non-null, while registration_token may be null.
     */
    data class RegistrationToken(
        val broker_id: String,
        val registration_token: String?,
    )

    /**
     * need_captcha is a Boolean?, so a missing flag is distinct from false.
     */
    class ResToken(
        val token: String?,
        val need_captcha: Boolean?,
        val captcha_url: String?,
        val client_tel: String?,
    )

    /**
     * Wraps the demo form's rule set, which is null by default.
     */
    data class ResTradingDemoValidation(
        val validation_info: TradingDemoValidationInfo? = null
    )

    /**
     * Three Long? values with the same names as the structures that carry a version field; each
     * defaults to null.
     */
    class ResVersionCheck(
        val app_structure: Long? = null,
        val page_structure: Long? = null,
        val symbol_details: Long? = null,
    )

    /**
     * category_list is keyed by Int, in insertion order.
     */
    data class ResSymbolDetails(
        val version: Long? = null,
        val category_list: LinkedHashMap<Int, QuotesSymbol>? = null,
    )

    /**
     * token defaults to "", not null.
     */
    data class ResSocketToken(val token: String? = "")

    /**
     * The message is optional; it holds a ResSocketMessageItem.
     */
    class ResSocketMessage(val message: ResSocketMessageItem?)

    /**
     * Two ResponseData values, each nullable.
     */
    class ResSocketMessageItem(val sc: ResponseData?, val tc: ResponseData?)

    /**
     * Maps String keys to SymbolPriceItem in insertion order, and defaults to null.
     */
    data class ResSymbolPrice(val price_list: LinkedHashMap<String, SymbolPriceItem>? = null)

    /**
     * Reuses DepositAccountInfo for amount_info; the bank and usdt parts are separate nullable
     * holders.
     */
    class ResWithdrawAmount(
        val trade_account: String? = null,
        val amount_info: DepositAccountInfo? = null,
        val bank_info: WithdrawBankInfo? = null,
        val usdt_info: WithdrawUsdtInfo? = null
    )

    /**
     * terms maps a key to a list of lines, and method is a list of String maps.
     */
    class ResWithdrawVerify(
        val available_currency: ArrayList<AvailableCurrency>?,
        val terms: LinkedHashMap<String, ArrayList<String>>?,
        val method: ArrayList<LinkedHashMap<String, String>>?
    )

    /**
     * A single optional URL.
     */
    class TradeUrl(val url: String? = null)

    /**
     * count is reported separately, and nothing in this class ties it to data.size.
     */
    class ResTransactionRecord(
        val count: Int?,
        val data: ArrayList<TransactionRecordItem>?
    )

    /**
     * Amounts and rates are Strings. need_upload_receipt and show_cancel_button are Boolean?, so
     * an absent flag is null rather than false.
     */
    class TransactionRecordItem(
        val create_datetime: String?,
        val transaction_type: String?,
        val transaction_method: String?,
        val transaction_id: String?,
        val rate: String?,
        val amount: String?,
        val status: String?,
        val receipt_src: String?,
        val currency: String?,
        val gateway_id: String?,
        val token: String?,
        val need_upload_receipt: Boolean?,
        val show_cancel_button: Boolean?
    )

    /**
     * When no client_id is passed, the default reads UserDataUtils on every construction, so it picks
     * up the id stored at that moment.
     */
    data class ResWithdrawalCancel(
        val client_id: String? = UserDataUtils.model().client_id,
        val withdrawal_id: String?,
        val confirm: String?
    )

    /**
     * Text fields default to "" and icons to null. content is var, so it can be rewritten before
     * display.
     */
    data class ResponseActionDetails(
        val key: String? = "",
        val title: String? = "",
        var content: String? = "",
        val confirm_btn: String? = "",
        val cancel_btn: String? = "",
        val icon: Int? = null,
        val icon_url: String? = null,

        )

    /**
     * data defaults to "" while the three lists default to null. action and action_details are
     * var, so a holder can replace them after parsing.
     */
    data class ResponseData(
        val status: Int? = null,
        val data: String? = "",
        val message: ArrayList<String>? = null,
        val icon: Int? = null,
        val error: ArrayList<String>? = null,
        val field: ArrayList<String>? = null,
        var action: String? = "",
        var action_details: ResponseActionDetails? = null
    )

    /**
     * Every field but questionnaire_list defaults to null, so each one needs a null check before use.
     */
    data class StaticDataList(
        val city: ArrayList<LinkedHashMap<String, String>>? = null,
        val province: ArrayList<LinkedHashMap<String, String>>? = null,
        val country: ArrayList<LinkedHashMap<String, String>>? = null,
        val bank: LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>>? = null,
        val country_info: ArrayList<JsonModel.CountryInfo>? = null,
        val questionnaire_list: JsonModel.QuestionnaireList,
        var usdt_network_list: ArrayList<String>? = null

    )

    /**
     * Unlike StaticDataList, each map and list here starts empty, never null, and LinkedHashMap
     * keeps insertion order. Only questionnaire_list and usdt_network_list may be null.
     */
    data class StaticDataSimplify(
        val country: LinkedHashMap<String, String?> =LinkedHashMap<String, String?>(),
        var province: LinkedHashMap<String, String?> =LinkedHashMap<String, String?>(),
        var city: LinkedHashMap<String, LinkedHashMap<String, String?>> =LinkedHashMap<String, LinkedHashMap<String, String?>>(),
        var bank: LinkedHashMap<String,String?> =LinkedHashMap<String,String?>(),
        var country_info: ArrayList<JsonModel.CountryInfo> =ArrayList<JsonModel.CountryInfo>(),
        var questionnaire_list: JsonModel.QuestionnaireList? = null,
        var usdt_network_list: ArrayList<String>? =null

    )

    /**
     * A type string with StructurePromotionItem params; both must be passed, even as null.
     */
    data class StructurePromotion(val type: String?,
        val params: JsonModel.StructurePromotionItem?
    )

    // Nested data classes that hold the structure promotion, reminder and statement payloads.

    data class StructurePromotionItem(
            val image: String?,
            val logo: String?,
            val title: String?,
            val register_btn_text: String?,
            val login_btn_text: String?,
            val blocks: LinkedHashMap<String, StructurePromotionBlocks>? = null)
    /**
     * The same shape as StructurePromotion, but a distinct data class, so equals between the two
     * is always false.
     */
    data class Structure(val type: String?, val params: StructurePromotionItem?)
    /**
     * Three nullable strings for one promotion block.
     */
    data class StructurePromotionBlocks(val icon: String?, val header: String?, val content: String?)
    /**
     * The same shape as StructurePromotion, but with StructureReminderItem params.
     */
    data class StructureReminder(val type: String?, val params: StructureReminderItem?)
    /**
     * btn_type_key follows the defaulted blocks parameter and has no default, so positional
     * callers must also pass blocks, or else use named arguments.
     */
    data class StructureReminderItem(val icon: String?,
                                     val title: String?,
                                     val content: String?,
                                     val btn_text: String?,
                                     val blocks: LinkedHashMap<String, StructureReminderBlocks>? = null,
                                     val btn_type_key: String?)
    /**
     * Holds only btn_text.
     */
    data class StructureReminderBlocks(val btn_text: String?)
    /**
     * The same type-plus-params shape, with StructureStatementItem.
     */
    data class StructureStatement(val type: String?, val params: StructureStatementItem?)
    /**
     * btn1_counter is a String, so any count in it must be parsed before use.
     */
    data class StructureStatementItem(val btn1_counter: String?,
                                      val btn2_type_key: String?,
                                      val header: String?,
                                      val content: String?,
                                      val btn1_text: String?,
                                      val btn2_text: String?,
                                      val event: String?,
                                      val event_params: LinkedHashMap<String, String>?)

    // Nested QuotesSymbol and SymbolItem data classes hold market symbol and trade rule data.
    data class QuotesSymbol(
        val app_page_type_key: String? = "",
        val category_name: String? = "",
        val category_event_client: String? = "",
        val category_event_guest: String? = "",
        val market_analysis: String? = "",
        val quote_vertical: String? = "",
        val symbols: LinkedHashMap<String, SymbolItem>?,
    )

    /**
     * Three parallel rule sets, each a map of Int to a map of Int to String, with a remark map, a
     * filename and a file. symbol_status and the map fields have no default, while the strings
     * default to "".
     */
    data class SymbolItem(
        val symbol_code: String? = "",
        val symbol_name: String? = "",
        val symbol_status: Int?,
        val symbol_trade_rules_1: LinkedHashMap<Int, LinkedHashMap<Int, String>>?,
        val symbol_trade_rules_1_remark: LinkedHashMap<Int, String>?,
        val symbol_trade_rules_1_filename: String? = "",
        val symbol_trade_rules_1_file: String? = "",
        val symbol_trade_rules_2: LinkedHashMap<Int, LinkedHashMap<Int, String>>?,
        val symbol_trade_rules_2_remark: LinkedHashMap<Int, String>?,
        val symbol_trade_rules_2_filename: String? = "",
        val symbol_trade_rules_2_file: String? = "",
        val symbol_trade_rules_3: LinkedHashMap<Int, LinkedHashMap<Int, String>>?,
        val symbol_trade_rules_3_remark: LinkedHashMap<Int, String>?,
        val symbol_trade_rules_3_filename: String? = "",
        val symbol_trade_rules_3_file: String? = "",
    )

    /**
     * Property names keep their capitalized spelling (Datetime, Bid, Ask and so on). Digits
     * defaults to 0, prices are Strings, and quote_change and quote_change_rate have no default.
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
     * server_time is a Long?, and ip is a nullable string.
     */
    data class GetServerTime(
        val server_time: Long? = null,
        val ip: String? = null
    )

    /**
     * One rule per field of ReqTradingDemoApply, each null by default.
     */
    data class TradingDemoValidationInfo(
        val client_demo_full_name: ValidationInfoItem? = null,
        val client_demo_tel: ValidationInfoItem? = null,
        val client_demo_tel_code: ValidationInfoItem? = null,
        val client_demo_email: ValidationInfoItem? = null,
        val client_demo_wechat: ValidationInfoItem? = null,
        val client_demo_qq: ValidationInfoItem? = null
    )

    /**
     * One ValidationInfoItem per registration field. The six image fields are var so they can be
     * swapped later, while the rest are fixed.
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

    // Nested validation types (ValidationInfo, ValidationInfoItem and ValidationInfoItemDetail)
    // that describe which checks apply to each client field.

    data class ValidationInfoItem(
        val required: ValidationInfoItemDetail?,
        val required_if: ValidationInfoItemDetail?,
        val required_unless: ValidationInfoItemDetail?,
        val nullable: ArrayList<String>?,
        val regex: ValidationInfoItemDetail?,
        val before_or_equal: ValidationInfoItemDetail?,
    )

    /**
     * Two nullable strings for one rule.
     */
    data class ValidationInfoItemDetail(
        val content: String?,
        val details: String?
    )

    /**
     * The two percentages are Double?, while the timestamps are Strings.
     */
    data class SignalConfigData(
        val signal_id: Int?,
        val percent_tp1: Double?,
        val percent_sl: Double?,
        val signal_status: String?,
        val created_at: String?,
        val updated_at: String?
    )

    /**
     * id is a non-null Int, so it must be given; name may be null.
     */
    data class BanksData(
        val id: Int,
        val name: String?
    )

    /**
     * The rows sit two levels down, at data?.data.
     */
    data class WalletHistoryResponse(
        val data: WalletHistoryDataWrapper?
    )

    /**
     * A read-only, nullable List.
     */
    data class WalletHistoryDataWrapper(
        val data: List<WalletHistoryData>?
    )

    /**
     * Every field is a nullable String, amounts included.
     */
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

    /**
     * data is a non-null List with no default.
     */
    data class NotificationDataResponse(
        val data: List<NotificationData>
    )

    /**
     * is_read is an Int?, not a Boolean, and created_at is a Long?.
     */
    data class NotificationData(
        val id: Int?,
        val type: String?,
        val data: String?,
        val is_read: Int?,
        val created_at: Long?,
        val user_id: Int?
    )

    /**
     * Three nullable strings.
     */
    data class AccountsData(
        val name: String?,
        val account_no: String?,
        val account_type: String?
    )

    /**
     * data is non-null, so this wrapper always holds a ForexResponse.
     */
    data class ForexFullResponse(
        val data: ForexResponse
    )

    /**
     * page, total_page and limit are non-null Ints, and nothing here checks page against
     * total_page.
     */
    data class ForexResponse(
        val data: List<ForexData>,
        val page: Int,
        val total_page: Int,
        val limit: Int
    )

    /**
     * unixtimestamp is kept as a String, so it needs parsing before any time arithmetic.
     */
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

    /**
     * Four nullable strings.
     */
    data class WebTerminal(
        val signal_server: String?,
        val company: String?,
        val key: String?,
        val token: String?
    )

    /**
     * Four display strings for the bank side of a withdrawal.
     */
    class WithdrawBankInfo(
        val label: String? = null,
        val bank_name: String? = null,
        val bank_account: String? = null,
        val withdrawal_method: String? = null
    )

    /**
     * The same layout as WithdrawBankInfo, with usdt_type and usdt_address instead of bank fields.
     */
    class WithdrawUsdtInfo(
        val label: String? = null,
        val usdt_type: String? = null,
        val usdt_address: String? = null,
        val withdrawal_method: String? = null
    )


    /**
     * The stored user settings (UserDataUtils keeps them AES-encrypted as Gson JSON).
     * client_id "guest" marks a guest. isIntroShow and isShowPrivatePolicy read the same stored
     * flags as introShow and showPrivatePolicy; having no backing field, Gson skips them.
     */
    class UserDefaults {
        // Every setting is a nullable var starting at null, so a fresh UserDefaults holds no
        // language and no id.
        var lang: String? = null
        var client_id: String? = null
        var client_password: String? = null
        var save_password: Boolean? = null
        var mt5_save_password: Boolean? = null
        var client_full_name: String? = null
        var client_api_secret: String? = null
        var bg_exp_menu: Boolean? = null
        var client_mobile_tel: String? = null
        var client_mobile_tel_token: String? = null
        var client_reserve_tel: String? = null
        var client_reserve_tel_token: String? = null
        var client_email: String? = null
        var client_email_token: String? = null
        var password: String? = null
        var introShow: Boolean? = null
        var showPrivatePolicy: Boolean? = null
        // A getter with no backing field, so it always returns the current introShow. Being
        // Boolean?, it needs == true to treat unset as false.
        val isIntroShow get() = introShow
        // Mirrors showPrivatePolicy in the same way, with no separate storage.
        val isShowPrivatePolicy get() = showPrivatePolicy
    }

    /**
     * Two required, nullable strings.
     */
    class ReqLogin(val client_id: String?, val client_password: String?)

    /**
     * data_list is a single nullable string.
     */
    class GetStaticDataList(val data_list: String?)

    /**
     * Holds one nullable list of network names.
     */
    class USDTNetwork(val usdt_network_list: ArrayList<String>?)

    /**
     * Three optional sections.
     */
    class GetClientInformation(
        val personal: ClientInformationPersonal?,
        val bank: ClientInformationBank?,
        val info_update: ClientInformationUpdate?
    )

    /**
     * Every field is a String?, including nationality, residence and mail country, which are Int?
     * in the request holders.
     */
    class ClientInformationPersonal(
        var client_full_name: String? = null,
        var client_gender: String? = null,
        var client_dob: String? = null,
        var client_nationality: String? = null,
        var client_residence: String? = null,
        var client_province: String? = null,
        var client_city: String? = null,
        var client_address: String? = null,
        var client_mail_country: String? = null,
        var client_mail_province: String? = null,
        var client_mail_city: String? = null,
        var client_mail_address: String? = null,
        var client_mobile_tel: String? = null,
        var client_reserve_tel: String? = null,
        var client_email: String? = null,
        var client_wechat: String? = null,
        var client_qq: String? = null,
        var client_live_stream_nickname: String? = null
    )

    // The USDT fields are never null: an absent value reads as "".
    class ClientInformationBank(
        var client_bank_country: String? = null,
        var client_bank: String? = null,
        var client_bank_name: String? = null,
        var client_bank_province: String? = null,
        var client_bank_city: String? = null,
        var client_bank_branch: String? = null,
        var client_bank_account_number: String? = null,
        var client_bank_rem_code: String? = null,
        var client_usdt_type: String = "",
        var client_usdt_address: String = "",
        var client_allow_usdt: Boolean? = null
    )

    // client_address false lets the address rows be edited; otherwise they show as read-only and in progress.
    class ClientInformationUpdate(val client_address: Boolean?)

    /**
     * A section of rows on the information screens (not sent anywhere). The adapter reads the
     * values under its own names: section, title, marginStart, dataSet, tag (the group's
     * post_image_id), inProgress (show_image) and isEditButton (addHintLayout, the closing row).
     */
    class Information(
        section: String? = null,
        title: String? = null,
        marginTop: Float = 0f,
        items: ArrayList<InformationItem>? = null,
        post_image_id: String? = null,
        show_image: Boolean = false,
        addHintLayout: Boolean = false
    ) {
        // A null section becomes "": Information(section = null).section is "".
        val section: String = section ?: ""
        // The same rule for title, so the property is never null.
        val title: String = title ?: ""
        // The marginTop argument is stored under marginStart: Information(marginTop =
        // 8f).marginStart is 8f.
        val marginStart: Float = marginTop
        // A null items argument gets a new empty list for each instance; a non-null one is kept as
        // the same list object, so later changes to it show here.
        val dataSet: ArrayList<InformationItem> = items ?: arrayListOf()
        // tag takes post_image_id unchanged, null included.
        val tag: String? = post_image_id
        // inProgress is false unless show_image is passed as true.
        val inProgress: Boolean = show_image
        // isEditButton copies addHintLayout, which defaults to false.
        val isEditButton: Boolean = addHintLayout
    }

    /**
     * One row of an Information section. The adapter reads content (value), tag (showPicker or
     * itemType), onlyRead (show_detail), isDropdown (a picker row: isAddress or enable) and
     * inputType (none for picker rows).
     */
    class InformationItem(
        val title: String? = null,
        value: String? = null,
        show_detail: Boolean = false,
        showPicker: String? = null,
        isAddress: Boolean = false,
        val hint: String? = null,
        itemType: String? = null,
        enable: Boolean = false
    ) {
        /**
         * content is the only mutable row value; it starts as the value argument.
         */
        var content: String? = value
        /**
         * showPicker wins over itemType: showPicker "a" with itemType "b" gives "a", and null with
         * "b" gives "b".
         */
        val tag: String? = showPicker ?: itemType
        val onlyRead: Boolean = show_detail
        /**
         * true when either flag is set: isAddress false with enable true gives true.
         */
        val isDropdown: Boolean = isAddress || enable
        /**
         * Dropdown rows get InputType.TYPE_NULL, so no text keyboard is requested. Other rows
         * combine the text class with the no-suggestions flag through bitwise or.
         */
        val inputType: Int = if (isDropdown) InputType.TYPE_NULL else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        /**
         * Every row's unit is "", with no constructor argument to change it.
         */
        val unit: String = ""
    }

    /**
     * Every field is required but nullable, so callers pass all seventeen values, nulls included.
     */
    class UpdatePersonalInformation(
        val client_nationality: String?,
        val client_residence: String?,
        val client_province: String?,
        val client_city: String?,
        val client_address: String?,
        val client_photo: String?,
        val client_photo_filename: String?,
        val client_mail_country: String?,
        val client_mail_province: String?,
        val client_mail_city: String?,
        val client_mail_address: String?,
        val client_reserve_tel_token: String?,
        val client_mobile_tel_token: String?,
        val client_email_token: String?,
        val client_wechat: String?,
        val client_qq: String?,
        val client_live_stream_nickname: String?
    )

    // status "1" or "2" tells which part is updated.
    class UpdateBankInformation(
        val client_bank_country: String?,
        val client_bank: String?,
        val client_bank_province: String?,
        val client_bank_city: String?,
        val client_bank_branch: String?,
        val client_bank_name: String?,
        val rem_code: String?,
        val bank_num: String?,
        val passbook_photo: String?,
        val passbook_photo_filename: String?,
        val client_usdt_type: String?,
        val client_usdt_address: String?,
        val status: String?
    )

    /**
     * Two independent results, one per section.
     */
    class BankInfoUpdate(val bank: BankInfoUpdateItem?, val usdt: BankInfoUpdateItem?)

    /**
     * icon is an Int?, and message is a list of lines.
     */
    class BankInfoUpdateItem(val icon: Int?, val message: ArrayList<String>?)

    /**
     * Four nullable strings.
     */
    class SendVerificationCode(val field: String?, val channel: String?, val receiver: String?, val tel_code: String?)

    /**
     * Pairs a token with the field it belongs to.
     */
    class VerificationCodeData(val token: String?, val field: String?)

    /**
     * A token and the entered code.
     */
    class CheckVerificationCode(val token: String?, val code: String?)

    /**
     * Has no properties.
     */
    class GetClientLiveStreamIcon

    /**
     * A single optional URL.
     */
    class ClientLiveStreamIcon(val client_live_stream_icon_url: String?)

    // The picked image as Base64 and its type ("jpg", "jpeg" or "png").
    class UploadClientLiveStreamIcon(_icon: String?, _iconSuffix: String?) {
        /**
         * Copies _icon unchanged.
         */
        val icon: String? = _icon
        /**
         * Copies _iconSuffix unchanged.
         */
        val icon_type: String? = _iconSuffix
    }

    /**
     * A single optional URL.
     */
    class CheckBgExpInformation(val url: String?)

    class GetLiveStreamUrl {
        /**
         * Starts null and must be set before use; its camelCase name differs from the snake_case
         * client_id used elsewhere.
         */
        var clientId: String? = null
    }

    /**
     * A single optional URL.
     */
    class LiveStreamUrl(val client_live_stream_token_url: String?)

    /**
     * Three nullable strings; nothing in this class compares the new password with its
     * confirmation.
     */
    class ChangePassword(val old_password: String?, val new_password: String?, val confirm_password: String?)

    /**
     * is_investor is a non-null Boolean with no default.
     */
    class ChangeMTPassword(val old_password: String?, val new_password: String?, val confirm_password: String?, val is_investor: Boolean)

    /**
     * A single nullable password.
     */
    class CheckPassword(val password: String?)

    /**
     * Only client_id, with no stored-id default.
     */
    class ForgetPassword(val client_id: String?)

    // verify_code is the channel the code goes to: "sms" or "email".
    class ClientForgetPassword(val client_id: String?, val verify_code: String?)

    /**
     * Two nullable strings.
     */
    class CheckClientGovIdNumber(val client_id: String?, val api_value: String?)

    /**
     * The registration form, sent step by step (step "1", "1.5", "2" … "5") with a TOTP
     * request_passcode. Images are data URIs ("data:image/png;base64,…").
     */
    class ClientRegistration(
        var client_device_os: String? = null,
        var client_type: String? = null,
        var client_nationality: String? = null,
        var client_ident_type: String? = null,
        var client_ethnicity: String? = null,
        var client_occupation: String? = null,
        var client_broker_id: String? = null,
        var client_apply_referral_token: String? = null,
        var client_ident_type_selected: String? = null,
        var step: String? = null,
        var client_address_identity_same: Int? = null,
        var client_address_mail_address_same: Int? = null
    ) {
        /**
         * Body fields all start null and are filled one by one. The constructor covers only the
         * identity, step and same-address parameters.
         */
        var request_passcode: String? = null
        var client_id: String? = null
        var country_identity: String? = null
        var client_full_name: String? = null
        var client_gender: String? = null
        var client_dob: String? = null
        var client_gov_id_number: String? = null
        var client_email: String? = null
        var client_mobile_tel: String? = null
        var client_mobile_tel_code: String? = null
        var client_wechat: String? = null
        var client_qq: String? = null
        var client_residence: String? = null
        var client_province: String? = null
        var client_city: String? = null
        var client_address: String? = null
        var client_mail_country: String? = null
        var client_mail_province: String? = null
        var client_mail_city: String? = null
        var client_mail_address: String? = null
        var client_employment_status: String? = null
        var client_job_nature: String? = null
        var client_employer_name: String? = null
        var client_employer_address: String? = null
        var client_employer_tel: String? = null
        var client_career_experience: Int? = null
        var client_annual_income: String? = null
        var client_net_current_assets: String? = null
        var client_expected_inv_amount: String? = null
        var client_inv_knowledge: String? = null
        var client_inv_exp_exchange: Int? = null
        var client_inv_exp_option: Int? = null
        var client_inv_exp_securities: Int? = null
        var client_inv_exp_futures: Int? = null
        var client_inv_exp_fund: Int? = null
        var client_inv_exp_bonds: Int? = null
        var client_inv_exp_commodity: Int? = null
        var client_inv_exp_other: Int? = null
        var client_bank_country: String? = null
        var client_bank_province: String? = null
        var client_bank_city: String? = null
        var client_bank: String? = null
        var client_bank_name: String? = null
        var client_bank_branch: String? = null
        var client_bank_account_number: String? = null
        var client_bank_rem_code: String? = null
        var client_gov_id_copy: String? = null
        var client_gov_id_copy_back: String? = null
        var client_passport_copy_cover: String? = null
        var client_passport_copy_content: String? = null
        var client_bank_atmcard_copy: String? = null
        var client_residence_proof: String? = null
        var client_signature: String? = null
        var update_required_field: String? = null

        // An answer is valid once it is set.
        fun isEmploymentStatusValid() = !client_employment_status.isNullOrEmpty()
        /**
         * A non-null Int counts as valid even when it is 0: client_career_experience = 0 passes.
         */
        fun isCareerExperienceValid() = client_career_experience != null
        /**
         * Uses isNullOrEmpty, so "" fails just as null does: client_annual_income = "" is invalid.
         */
        fun isAnnualIncomeValid() = !client_annual_income.isNullOrEmpty()
        fun isNetCurrentAssetsValid() = !client_net_current_assets.isNullOrEmpty()
        fun isExpectedInvAmountValid() = !client_expected_inv_amount.isNullOrEmpty()
        fun isInvKnowledgeValid() = !client_inv_knowledge.isNullOrEmpty()
        /**
         * Each inv_exp check tests only for null, so any Int answer, 0 included, passes.
         */
        fun isInvExpExchangeValid() = client_inv_exp_exchange != null
        fun isInvExpOptionValid() = client_inv_exp_option != null
        fun isInvExpSecuritiesValid() = client_inv_exp_securities != null
        fun isInvExpFuturesValid() = client_inv_exp_futures != null
        fun isInvExpFundValid() = client_inv_exp_fund != null
        fun isInvExpBondsValid() = client_inv_exp_bonds != null
        fun isInvExpCommodityValid() = client_inv_exp_commodity != null
        fun isInvExpOtherValid() = client_inv_exp_other != null
    }

    // The dialog a registration reply asks the app to show.
    class PopupInfo(val title: String?, val content: String?, val button: String?)

    /**
     * Three nullable strings.
     */
    class GetApplyStatus(val id: String?, val tel_code: String?, val tel_num: String?)

    // finish "1" means the application is complete.
    class UpdateApplyInformation(val finish: String?, val step: String?, val popup_info: PopupInfo?)

    /**
     * start and length are non-null Ints with no defaults.
     */
    class GetClientMessage(val start: Int, val length: Int)

    /**
     * The list may be null.
     */
    class GetClientMessageResponse(val messages: ArrayList<ClientMessageItem>?)

    // read and bookmark are 0 or 1.
    class ClientMessageItem(
        val message_id: String,
        val message_title: String?,
        val message_content: String?,
        val message_push_datetime: String?,
        val read: Int?,
        val bookmark: Int?
    )

    // The message list reads message_id_list; messageIds is the same list under the detail screen's name.
    class ActionClientMessage(messageIds: ArrayList<String>? = null, val message_id_list: ArrayList<String>? = messageIds)

    /**
     * A single nullable id.
     */
    class ViewClientMessage(val messageId: String?)

    // result is the message body as HTML.
    class ViewClientMessageResponse(val result: String?)

    /**
     * The list may be null.
     */
    class ClientNoticeStatus(val unread_notice_list: ArrayList<String>?)

    /**
     * A single nullable id.
     */
    class UpdateClientNotice(val id: String?)

    // The socket event payload that switches the inbox badge.
    class ClientMessage(val enable_client_message_badge: Boolean?)

    /**
     * Both values must be passed, even as null, and neither reads stored data.
     */
    class ClientGetTradeUrl(val client_id: String?, val specified_url: String?)

    /**
     * amount is text, so a number has to be formatted by the caller.
     */
    class ReqDepositGateway(val amount_type: String?, val amount: String?)

    /**
     * Offline details come as an account list and a URL holder, either of which may be null.
     */
    class DepositGatewayItem(
        val deposit_gateway_id: Int?,
        val deposit_gateway_label: String?,
        val deposit_gateway_icon: String?,
        val deposit_gateway_type: String?,
        val request_url: String?,
        val deposit_gateway_offline_account: ArrayList<DepositGatewayOfflineAccount>?,
        val deposit_gateway_offline_url: DepositGatewayOfflineUrl?
    )

    /**
     * A title with its rows of DepositGatewayOfflineAccountItem.
     */
    class DepositGatewayOfflineAccount(val title: String?, val content: ArrayList<DepositGatewayOfflineAccountItem>?)

    /**
     * A title and value pair.
     */
    class DepositGatewayOfflineAccountItem(val title: String?, val value: String?)

    /**
     * Two nullable URLs.
     */
    class DepositGatewayOfflineUrl(val login_url: String?, val tutorial_url: String?)

    /**
     * The six leading parameters are the ones ReqDepositPay takes first; callers pass null, so
     * only the stored client id and the deposit values go out.
     */
    class VerifyDepositGateway(
        client_id: String?,
        setting_id: Int?,
        deposit_currency: String?,
        deposit_request_amount: String?,
        offline_receipt_type: String?,
        offline_receipt: String?,
        depositCurrency: String?,
        depositRequestAmount: String?,
        depositGatewayId: Int
    ) {
        // An explicit id wins, and null reads the stored id at construction.
        val client_id: String? = client_id ?: UserDataUtils.model().client_id
        // Falls back to depositGatewayId, which is a non-null Int: null with 3 gives 3.
        val setting_id: Int? = setting_id ?: depositGatewayId
        // The override, or else depositCurrency, which may itself be null here.
        val deposit_currency: String? = deposit_currency ?: depositCurrency
        // The override, or else depositRequestAmount: null with "50" gives "50".
        val deposit_request_amount: String? = deposit_request_amount ?: depositRequestAmount
        // Unlike ReqDepositPay, there is no image-type fallback; the argument is kept as passed.
        val offline_receipt_type: String? = offline_receipt_type
        // Kept exactly as passed, so a null argument stays null.
        val offline_receipt: String? = offline_receipt
    }

    /**
     * Every field is a required, nullable String.
     */
    class ResDepositPay(
        val deposit_create_datetime: String?,
        val deposit_id: String?,
        val deposit_currency: String?,
        val deposit_currency_lang: String?,
        val deposit_request_amount: String?,
        val deposit_method: String?,
        val deposit_client_fullname: String?,
        val deposit_status: String?,
        val url: String?
    )

    // Terms and confirm messages keyed by deposit gateway id.
    class DepositTermsAndConditions(val data: DepositTermsAndConditionsData?)

    /**
     * Both maps are keyed by Int and reuse the withdrawal header type.
     */
    class DepositTermsAndConditionsData(
        val confirm_message: LinkedHashMap<Int, WithdrawalTermsAndConditionsHeader>?,
        val terms: LinkedHashMap<Int, WithdrawalTermsAndConditionsHeader>?
    )

    /**
     * data is nullable.
     */
    class WithdrawalTermsAndConditions(val data: WithdrawalTermsAndConditionsData?)

    /**
     * Two optional headers.
     */
    class WithdrawalTermsAndConditionsData(val bank: WithdrawalTermsAndConditionsHeader?, val usdt: WithdrawalTermsAndConditionsHeader?)

    /**
     * content is a non-null list.
     */
    class WithdrawalTermsAndConditionsHeader(val title: String?, val content: ArrayList<WithdrawalTermsAndConditionsContent>)

    /**
     * Both title and content are non-null.
     */
    class WithdrawalTermsAndConditionsContent(val title: String, val content: ArrayList<String>)

    /**
     * The list may be null.
     */
    class GetWithdrawalOption(val options: ArrayList<WithdrawalOption>?)

    // method is "bank" or "usdt"; lang is its name on screen.
    class WithdrawalOption(val method: String, val lang: String)

    // term is whether the terms were accepted.
    class VerifyWithdrawal(val amount: String?, val term: Boolean, val method: String?)

    /**
     * Three nullable strings.
     */
    class WithdrawalOffline(val withdrawal_method: String?, val withdrawal_cash: String?, val client_password: String?)

    /**
     * Two nullable strings.
     */
    class TransactionData(val transaction_id: String?, val create_datetime: String?)

    /**
     * Two nullable URLs.
     */
    class WebUrl(val privacy_url: String?, val demo_form_url: String?)

    /**
     * An image and a URL, both nullable.
     */
    class Banner(val image: String?, val url: String?)

    /**
     * Only page_name is required; the URL and both events default to null.
     */
    class AboutUsMenu(
        val page_name: String?,
        val page_url: String? = null,
        val page_event_client: String? = null,
        val page_event_guest: String? = null
    )

    // An article or notice of the CMS lists.
    class DataItem(
        val id: String,
        val title: String?,
        val subtitle: String?,
        val content: String?,
        val author: String?,
        val author_pic: String?,
        val author_title: String?,
        val thumbnail_image: String?,
        val publish_datetime: String?,
        val share_title: String?,
        val share_url: String?
    )

    // news_important_level is 1 to 3; news_is_short 0 means the item has a full text (news_content).
    // news_analysis ("good|bad|…") is never null: an absent value reads as "".
    class NewsFeed(
        val news_publish_datetime: String? = null,
        val news_important_level: Int? = null,
        val news_title: String? = null,
        val news_is_short: Int? = null,
        val news_content: String? = null,
        val news_country: String? = null,
        val news_flag: String? = null,
        val news_previous_value: String? = null,
        val news_forecast_value: String? = null,
        val news_current_value: String? = null,
        val news_analysis: String = "",
        val share_title: String? = null,
        val share_url: String? = null
    )

    // One quote of the socket price feed; symbol is the symbol code.
    class QuotationItem(
        val symbol: String,
        val bid: String?,
        val ask: String?,
        val digits: Int?,
        val quote_change: String?
    )

    /**
     * calendar_idx_relevance is 1 to 3; calendar_res is "good|bad|…"; calendar_content is what
     * the detail page opens.
     */
    class Calendar(
        val calendar_title: String?,
        val calendar_publish_datetime: String?,
        val calendar_flag: String?,
        val calendar_idx_relevance: Int?,
        val calendar_previous_price: String?,
        val calendar_survey_price: String?,
        val calendar_actual_price: String?,
        val calendar_res: String?,
        val calendar_content: String?,
        val calendar_idx_desc_cn: String?
    )

    // forecast_time_flag "1" means forecast_publish_datetime holds a time.
    class CalendarEvent(
        val forecast_publish_datetime: String?,
        val forecast_desc: String?,
        val forecast_flag: String?,
        val forecast_country: String?,
        val forecast_area: String?,
        val forecast_importance: Int?,
        val forecast_time_flag: String?
    )

    /**
     * Three nullable strings.
     */
    class CalendarCountry(val flag: String?, val country_cn: String?, val country_code: String?)

    // The calendar query of the selected tab (date "yyyyMMdd", order "asc"/"desc", importance 0/1).
    class ReqCalendar {
        // Every field has a non-null default, so a fresh query is type 0, "" for the strings and
        // importance 0.
        var type: Int = 0
        var date: String = ""
        var order: String = ""
        var country: String = ""
        var importance: Int = 0
    }

    /**
     * All three start at 0; since no month has a day 0, a zeroed CalendarDate can be told apart
     * from a filled one.
     */
    class CalendarDate {
        var year: Int = 0
        var month: Int = 0
        var day: Int = 0
    }
}
