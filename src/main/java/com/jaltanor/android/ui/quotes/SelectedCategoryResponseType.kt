/*
 * Gson type token for nested maps: String to Int to Int to String.
 */
package com.jaltanor.android.ui.quotes

import com.google.gson.reflect.TypeToken

class SelectedCategoryResponseType : TypeToken<LinkedHashMap<String, LinkedHashMap<Int, LinkedHashMap<Int, String>>>>() {
}
