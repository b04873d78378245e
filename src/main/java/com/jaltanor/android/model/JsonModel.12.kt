package com.jaltanor.android.model

class JsonModel {


    /**
     * Text fields default to empty strings but stay nullable, so readers must still handle null.
     * Only content can be reassigned after construction.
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

    data class ResponseData(
        val status: Int? = null,
        val data: String? = "",
        var action: String? = "",
        var action_details: ResponseActionDetails? = null
    )

    /**
     * Every field defaults to null, so each one needs a null check before use.
     */
    data class StaticDataLList(
        val city: ArrayList<LinkedHashMap<String, String>>? = null,
        val province: ArrayList<LinkedHashMap<String, String?>>? = null,
        val country: ArrayList<LinkedHashMap<String, String>>? = null,
        val bank: LinkedHashMap<String, ArrayList<LinkedHashMap<String, String?>>>? = null,
        val country_info: ArrayList<JsonModel.CountryInfo>? = null,
        val questionnaire_list: JsonModel.QuestionnaireList? = null,
        var usdt_network_list: ArrayList<String>? = null

    )

    /**
     * Unlike StaticDataLList, each map and list here starts empty, never null, and LinkedHashMap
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

    data class StructurePromotion(val type: String?,
        val params: JsonModel.StructurePromotionItem?
    )
}
