package com.jaltanor.android.model

import java.util.ArrayList
import java.util.LinkedHashMap

class JsonModel {

    /**
     * LinkedHashMap keeps the keys in insertion order, so items come back in the order they were
     * added.
     */
    data class PageStructureRoot(
        val homepage: LinkedHashMap<String, PageStructureItem>? = null,
        val myaccount: LinkedHashMap<String, PageStructureItem>? = null,
        val capital_management: LinkedHashMap<String, PageStructureItem>? = null
    )

    /**
     * Unlike the other fields, promotion, statement, event and event_params have no default, so
     * every constructor call must pass them, even if only as null.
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

    data class PrivacyPolicy(
        val url: String?,
        val title: String?,
        val content: String?,
        val btn1_title: String?,
        val btn2_title: String?
    )

    data class QuestionnaireItem(
        val lang: String?,
        val type: String?,
        val placeholder: String?,
        val options: ArrayList<LinkedHashMap<String, String>>?
    )

    /**
     * Differs from QuestionnaireItem only in that options holds plain strings rather than
     * key-value maps.
     */
    data class QuestionnaireItem2(
        val lang: String?,
        val type: String?,
        val placeholder: String?,
        val options: ArrayList<String>?
    )
}
