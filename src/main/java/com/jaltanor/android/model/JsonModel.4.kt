package com.jaltanor.android.model

import java.util.ArrayList
import java.util.LinkedHashMap

class JsonModel {
    data class PageStructure(
        val version: Long? = null,
        val guest: PageStructureRoot? = null,
        val client: PageStructureRoot? = null
    )

    data class PageStructureItem(
        val app_module_class: String?,
        val app_page_module_parameter: PageStructureModule? = null
    )

    /**
     * LinkedHashMap keeps insertion order, so iterating category, symbol, upper_categories or
     * blocks returns entries in the order they were added.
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

    data class LiveStreamIcon(
        val icon_url: String? = null//直播图标路径
    )

    /**
     * Each field defaults to an empty string instead of null, so a bar built without a value holds
     * "" and needs no null check.
     */
    data class LatestBarItem(
        val open: String = "",
        val high: String = "",
        val low: String = "",
        val close: String = "",
        val datetime: String = ""
    )

    /**
     * is_read is the only var, so read state can change on an existing record while every other
     * field stays fixed.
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

    class NewsletterRecordDetail(
        val title: String? = null,
        val display_datetime: String? = null,
        val items: ArrayList<NewsletterRecordDetailItem>? = null
    )

    class NewsletterRecordDetailItem(
        val type: String? = null,
        val content: String? = null,
        val image: String? = null,
        val image_desc: String? = null,
        val video: String? = null
    )

}
