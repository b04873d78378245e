/*
 * Checks how SocketUtils.initSymbolData merges price pushes, parsed from JSON, into its shared
 * symbol map. The symbol status lists which categories to take, and every push updates that same
 * map in place.
 */
package com.jaltanor.android.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltanor.android.model.JsonModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules of the prices the socket brings (PricePushM data: category → quotes). */
class SocketUtilsTest {

    /**
     * Both fields are static, so they are reset for any later test in the same JVM.
     */
    @After fun forget() {
        SocketUtils.symbolStatus = null
        SocketUtils.symbolData = LinkedHashMap()
    }

    @Test
    fun onlyListedCategoriesAreCopiedAndEachPushMergesIntoTheSameMap() {
        SocketUtils.symbolStatus = linkedMapOf("forex" to category(), "metals" to category())
        // Keeps the map reference so that the later pushes can be checked to change this same
        // instance.
        val data = SocketUtils.symbolData!!
        SocketUtils.initSymbolData(push("""{"forex": [{"symbol": "EURUSD", "bid": "1.08750"}, {"symbol": "GBPUSD", "bid": "1.27120"}],
            "metals": [{"symbol": "XAUUSD", "bid": "2031.45"}], "crypto": [{"symbol": "BTCUSD", "bid": "42000"}]}"""))
        // crypto is not in the status, so BTCUSD is left out.
        assertEquals(setOf("EURUSD", "GBPUSD", "XAUUSD"), data.keys)

        SocketUtils.initSymbolData(push("""{"forex": [{"symbol": "EURUSD", "bid": "1.08760"}], "metals": []}"""))
        assertSame(data, SocketUtils.symbolData)
        // Only EURUSD changes; the empty metals list removes nothing, and the keys keep their
        // first order.
        assertEquals(listOf("1.08760", "1.27120", "2031.45"), data.values.map { it.bid })

        // A push that lacks a listed category still brings the others: "metals" after the missing "forex".
        SocketUtils.initSymbolData(push("""{"metals": [{"symbol": "XAUUSD", "bid": "2032.00"}]}"""))
        assertEquals("2032.00", data["XAUUSD"]!!.bid)
    }

    /**
     * The test relies only on which categories are listed; their symbols stay null.
     */
    private fun category() = JsonModel.QuotesSymbol(symbols = null)

    /**
     * The TypeToken keeps the generic type, so Gson returns a LinkedHashMap in the JSON's key
     * order.
     */
    private fun push(json: String): LinkedHashMap<String, ArrayList<JsonModel.QuotationItem>> =
        Gson().fromJson(json, object : TypeToken<LinkedHashMap<String, ArrayList<JsonModel.QuotationItem>>>() {}.type)
}
