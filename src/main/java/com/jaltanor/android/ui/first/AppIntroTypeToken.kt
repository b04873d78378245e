/*
 * Gson type token for a String-keyed LinkedHashMap of AppIntro models, keeping key order.
 */
package com.jaltanor.android.ui.first

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.LinkedHashMap

class AppIntroTypeToken : TypeToken<LinkedHashMap<String, JsonModel.AppIntro>>()
