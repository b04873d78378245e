package com.jaltanor.android.ui.home

import com.google.gson.reflect.TypeToken

// Helper class to correctly define the nested map type.
class NestedLinkedMapTypeToken : TypeToken<LinkedHashMap<String, LinkedHashMap<Int, LinkedHashMap<Int, String>>>>()
