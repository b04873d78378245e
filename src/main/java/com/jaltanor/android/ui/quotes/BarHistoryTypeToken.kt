/*
 * Gives Gson the full generic type of this string-keyed map of nested integer-keyed maps.
 */
package com.jaltanor.android.ui.quotes

import com.google.gson.reflect.TypeToken

class BarHistoryTypeToken :
    TypeToken<LinkedHashMap<String, LinkedHashMap<Int, LinkedHashMap<Int, String?>?>>>()
