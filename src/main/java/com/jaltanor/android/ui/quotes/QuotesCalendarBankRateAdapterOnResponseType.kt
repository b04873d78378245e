/*
 * Lets Gson read a JSON object as a String-to-CalendarBankRateItem map, keeping the keys in JSON
 * order.
 */
package com.jaltanor.android.ui.quotes

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.LinkedHashMap

class QuotesCalendarBankRateAdapterOnResponseType : TypeToken<LinkedHashMap<String, JsonModel.CalendarBankRateItem>>() {
}
