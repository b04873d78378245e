package com.jaltanor.android.model

import java.util.LinkedHashMap

/**
 * Only a namespace: the nested classes are not inner, so they carry no reference to a JsonModel
 * instance.
 */
class JsonModel {
    // Nested Symbol and SymbolItem data classes hold market symbol and trade rule data.
    data class Symbol(
        val app_page_type_key: String? = "",
        val category_name: String? = "",
        val category_event_client: String? = "",
        val category_event_guest: String? = "",
        val market_analysis: String? = "",
        val quote_vertical: String? = "",
        val symbols: LinkedHashMap<Int, SymbolItem>?,
    )

    /**
     * The three trade rule sets share one shape. The LinkedHashMap fields iterate in insertion
     * order, and, having no defaults, must be passed in every constructor call, even as null.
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


}
