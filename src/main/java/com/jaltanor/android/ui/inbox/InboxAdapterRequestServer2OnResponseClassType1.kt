/*
 * A second Gson type token with the same generic type, ArrayList of NewsletterRecord.
 */
package com.jaltanor.android.ui.inbox

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel
import java.util.ArrayList

class InboxAdapterRequestServer2OnResponseClassType1 : TypeToken<ArrayList<JsonModel.NewsletterRecord>>()
