/*
 * Gson type token for LinkedHashMap<String, FAQItem>, keeping key insertion order on
 * deserialization.
 */
package com.jaltanor.android.ui.client

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.LinkedHashMap

class FAQItemsType : TypeToken<LinkedHashMap<String, JsonModel.FAQItem>>()
