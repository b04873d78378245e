/*
 * Gives Gson the full generic type of these nested, insertion-ordered maps.
 */
package com.jaltanor.android.ui.home

import com.google.gson.reflect.TypeToken

import java.util.LinkedHashMap

class SymbolMapTypeToken : TypeToken<LinkedHashMap<String, LinkedHashMap<Int, LinkedHashMap<Int, String>>>>()
