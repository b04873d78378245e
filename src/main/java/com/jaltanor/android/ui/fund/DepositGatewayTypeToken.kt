/*
 * Gson type token for a String-keyed LinkedHashMap of DepositGateway models, keeping key order.
 */
package com.jaltanor.android.ui.fund

import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel

import java.util.LinkedHashMap

class DepositGatewayTypeToken : TypeToken<LinkedHashMap<String, JsonModel.DepositGateway>>()
