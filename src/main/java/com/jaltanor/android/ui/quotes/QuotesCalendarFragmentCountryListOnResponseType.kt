/*
 * Lets Gson read a JSON array into an ArrayList of CountryItem, keeping the element type generics
 * would lose.
 */
package com.jaltanor.android.ui.quotes

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.ArrayList

class QuotesCalendarFragmentCountryListOnResponseType : TypeToken<ArrayList<JsonModel.CountryItem>>() {
}
