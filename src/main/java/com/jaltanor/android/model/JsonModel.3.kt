package com.jaltanor.android.model

import android.graphics.drawable.Drawable

import java.util.ArrayList
import java.util.LinkedHashMap

// Nested data holders for feed articles, rapid news maps, FAQ entries, deposit account and
// gateway details, and page navigation targets.
class JsonModel {

    /**
     * A LinkedHashMap iterates in insertion order, not in the numeric order of its Int keys.
     */
    class Feed (
        val count: Int? = null,
        val latest_timestamp: Long? = null,
        val articles: LinkedHashMap<Int, FeedItem>? = null
    )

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

    class FeedDetail (
        var id: String? = null,
        var type: String? = null,
        val title: String? = null,
        val author: String? = null,
        val publish_datetime: String? = null,
        val items: LinkedHashMap<String, FeedDetailItem>? = null,
        val share_url: String? = null
    )

    class FeedDetailItem (
        val type: String? = null,
        val content: String? = null,
        val image: String? = null,
        val image_desc: String? = null,
        val video: String? = null
    )

    /**
     * image is the only non-null field, so every instance needs one. As a data class, equality
     * compares all thirteen fields.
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
     * Both maps must be passed explicitly because neither has a default, though either may be
     * null.
     */
    data class DataFeedRapidNews (
        var sc: LinkedHashMap<String, String>?,
        var tc: LinkedHashMap<String, String>?
    )

    /**
     * url is the only val, so every other target field can be reassigned after construction.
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

    class FAQItem (
        val category_title: String? = null,
        val faq: LinkedHashMap<String, FAQItemDetail>? = null
    )

    /**
     * Only title and content are fixed at construction; height, isExpanded, isSection, background
     * and isLast are mutable with defaults, so they can be set after the entry is created.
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

    class DepositAccountInfo (
        val label: String? = null,
        val symbol: String? = null,
        val amount: String? = null,
        val full_text: String? = null
    )

    class DepositGateway(
        val setting_id: Int? = null,
        val deposit_gateway_tag: String? = null,
        val deposit_gateway_type: String? = null,
        val deposit_gateway_icon: String? = null,
        val deposit_gateway_label: String? = null,
        val deposit_gateway_reminder: ArrayList<String>? = null,
        val deposit_gateway_tandc: ArrayList<String>? = null
    )

}
