/*
 * Type token for Gson to read an ordered map of CalendarEventItem.
 */
package com.jaltanor.android.ui.quotes

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.LinkedHashMap

class QuotesCalendarHolidayAdapterOnResponseType: TypeToken<LinkedHashMap<String, JsonModel.CalendarEventItem>>() {}
