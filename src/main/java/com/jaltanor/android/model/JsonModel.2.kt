package com.jaltanor.android.model

// Nested data holder classes for calendar content, calendar data and events, calendar items,
// country details, customer service details and the data feed.
class JsonModel {

    /**
     * Every property must be passed to the constructor, because none has a default. rapid_news is
     * the only var, so it alone can be replaced after construction. The LinkedHashMap fields
     * iterate in insertion order.
     */
    data class DataFeed(
        val notice: DataFeedItem?,
        val strategy: LinkedHashMap<String, DataFeedItem>?,
        val topic: LinkedHashMap<String, DataFeedItem>?,
        val expert: LinkedHashMap<String, DataFeedItem>?,
        var rapid_news: LinkedHashMap<String, String>?,
        val live_stream: DataFeedItem?,
        val app_banner: LinkedHashMap<String, DataFeedItem>?
    )

    class CustomerService(
        val customer_service_key: String? = null,
        val url: String? = null
    )

    /**
     * All defaults are null, so a no-argument constructor also exists. Entries in calendar_data
     * keep their insertion order.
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

    class CalendarDataItem(
        val calendar_publish_datetime: String? = null,
        val calendar_previous_price: String? = null,
        val calendar_survey_price: String? = null,
        val calendar_actual_price: String? = null,
    )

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
     * Holds the fields of CalendarContent plus one CalendarDataItem. Prices stay strings, so any
     * numeric handling happens elsewhere.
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

    class CountryItem(
        val country: String? = null,
        val country_code: String? = null,
        val flag: String? = null
    )

    /**
     * Unlike CountryItem, this is a data class, so two instances with equal fields compare equal.
     * It has no defaults, and country_id is the only Int.
     */
    data class CountryInfo(
        val country_id: Int?,
        val country_name: String?,
        val tel_code: String?,
        val flag: String?,
        val country_identity: String?,
        val country_code: String?
    )

}
