package com.jaltanor.android.model

// Nested data classes that hold the structure promotion, reminder and statement payloads.
class JsonModel {

    /**
     * Blocks are a LinkedHashMap, so iterating them follows insertion order; blocks is null, not
     * empty, when absent.
     */
    data class StructurePromotionItem(
            val image: String?,
            val logo: String?,
            val title: String?,
            val register_btn_text: String?,
            val login_btn_text: String?,
            val blocks: LinkedHashMap<String, StructurePromotionBlocks>? = null)
    data class Structure(val type: String?, val params: StructurePromotionItem?)
    data class StructurePromotionBlocks(val icon: String?, val header: String?, val content: String?)
    data class StructureReminder(val type: String?, val params: StructureReminderItem?)
    /**
     * btn_type_key follows a defaulted parameter, so positional construction cannot skip blocks;
     * pass it by name instead.
     */
    data class StructureReminderItem(val icon: String?,
                                     val title: String?,
                                     val content: String?,
                                     val btn_text: String?,
                                     val blocks: LinkedHashMap<String, StructureReminderBlocks>? = null,
                                     val btn_type_key: String?)
    data class StructureReminderBlocks(val btn_text: String?)
    data class StructureStatement(val type: String?, val params: StructureStatementItem?)
    /**
     * btn1_counter is held as a String, so any numeric use must parse it and handle null or
     * non-numeric text.
     */
    data class StructureStatementItem(val btn1_counter: String?,
                                      val btn2_type_key: String?,
                                      val header: String?,
                                      val content: String?,
                                      val btn1_text: String?,
                                      val btn2_text: String?,
                                      val event: String?,
                                      val event_params: LinkedHashMap<String, String>?)

}
