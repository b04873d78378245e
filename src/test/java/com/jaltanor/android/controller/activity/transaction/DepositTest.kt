/*
 * Drives the deposit journey through the UI with the Funds helpers and checks what reaches
 * StubServer.store. A currency and amount chosen on a deposit form lead to the server's gateway
 * list. The chosen gateway then leads one of three ways: an online payment opened in the browser,
 * a bank transfer to listed accounts, or a gateway with its own receipt screens. Each way ends on
 * the records or the receipt screen, and the test compares store.deposits with what the user saw.
 * The guard tests cover guests, the amount range, the terms box and the receipt file type. The
 * last test edits the shared seed and restores it in a finally block.
 */
package com.jaltanor.android.controller.activity.transaction

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.transaction.Funds.answerPicker
import com.jaltanor.android.controller.activity.transaction.Funds.browsed
import com.jaltanor.android.controller.activity.transaction.Funds.chooseGateway
import com.jaltanor.android.controller.activity.transaction.Funds.gatewayLabels
import com.jaltanor.android.controller.activity.transaction.Funds.photo
import com.jaltanor.android.controller.activity.transaction.Funds.requestGateways
import com.jaltanor.android.controller.activity.transaction.Funds.text
import com.jaltanor.android.controller.activity.transaction.Funds.view
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.awaitPopup
import com.jaltanor.android.support.AppDriver.confirmPopup
import com.jaltanor.android.support.AppDriver.pass
import com.jaltanor.android.support.AppDriver.popupText
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DepositTest : BackendTest() {

    /**
     * Read through a getter, so every use reaches the current StubServer.store.
     */
    private val store get() = StubServer.store

    @Test
    fun aDepositStartsWithCurrencyAndAmountAndShowsTheServersGatewaysForThem() {
        val main = AppDriver.startSignedIn()
        val tab = Funds.depositTab(main)
        // The form opens with the yuan already chosen.
        assertEquals("人民币 ¥", tab.findViewById<EditText>(R.id.et_ccy).text.toString())

        // For 1000 US dollars the server offers only the bank transfer.
        val select = requestGateways(main, "美元 $", "1000")

        assertTrue(select is DepositSelectActivity)
        assertEquals(listOf("银行转账"), gatewayLabels(select))
        // Position 0 is not a gateway, and gateway rows start at 1. The single gateway row keeps
        // its view_footer hidden.
        assertEquals(View.GONE, Funds.row(select.view(R.id.recyclerView), 1).findViewById<View>(R.id.view_footer).visibility)
    }

    @Test
    fun anOnlineDepositIsPaidOnTheGatewaysPageAndTheRecordsShowOnReturn() {
        val main = AppDriver.startSignedIn()
        val select = requestGateways(main, "人民币 ¥", "12345.5")
        assertEquals(listOf("快捷支付", "银行转账"), gatewayLabels(select))
        chooseGateway(select, "快捷支付")

        // The controller is kept, so the test can later send the summary screen through its
        // lifecycle as if returning from the browser.
        val online = AppDriver.cover(select)
        val summary = online.get()
        AppDriver.waitUntil("the gateway's notes") { summary.view<LinearLayout>(R.id.layout_footer).childCount > 0 }
        // The typed "12345.5" is shown grouped with two decimals as "12,345.50".
        assertTrue(AppDriver.visibleTexts(summary).containsAll(listOf("人民币 ¥", "12,345.50", "快捷支付", "张伟", "800001", "点击确认后将跳转至支付页面。")))
        pass(600)
        tap(summary.view(R.id.btn_commit))

        val url = browsed(summary)
        val deposit = store.deposits.last()
        // The pay URL carries the new deposit's id and the app language. The deposit is stored as
        // unpaid until the gateway answers.
        assertEquals("https://localhost:8443/pay/${deposit.id}?lang=sc", url)
        assertEquals(listOf("800001", "1", "CNY", "12345.5", "unpaid"),
            listOf(deposit.clientId, deposit.gateway.get("id").asString, deposit.currency, deposit.amount.toString(), deposit.status))
        // Paying online starts no screen inside the app; only the browser intent is sent.
        assertNull(shadowOf(summary).nextStartedActivity)

        // Coming back through pause, stop, restart, start and resume makes the summary open the
        // records and finish itself and the gateway list.
        online.pause().stop().restart().start().resume()
        pass(600)
        val records = AppDriver.next(summary, "the records")
        assertTrue(records is TransactionRecordActivity)
        assertTrue(summary.isFinishing && select.isFinishing)
        AppDriver.waitUntil("the new deposit") { Funds.recordRow(records, 0)?.contains(deposit.id) == true }
        // The new deposit is the top row, and "待付款" is the label for its unpaid status.
        assertTrue(Funds.recordRow(records, 0)!!.containsAll(listOf("入金", "12,345.50 CNY", "快捷支付", "待付款")))
    }

    @Test
    fun aDepositToAListedAccountCarriesItsCompressedReceiptToTheReceiptScreen() {
        val main = AppDriver.startSignedIn()
        // The amount typed with a grouping comma, "1,000", is still stored as 1000.0.
        val select = requestGateways(main, "美元 $", "1,000")
        chooseGateway(select, "银行转账")
        val scotran = AppDriver.next(select)

        assertTrue(scotran is DepositScotranActivity)
        assertEquals("请通过银行转账转账至以下任一账户", scotran.text(R.id.tv_hint_1))
        assertEquals(listOf("香港账户", "新加坡账户"), listOf(scotran.text(R.id.tab1), scotran.text(R.id.tab2)))
        // accountRows flattens title and value pairs, so index 5 is the value of the third row,
        // the account number.
        assertEquals(listOf("收款银行", "Stub Bank Hong Kong", "账户名称", "Jaltanor Ltd", "账号", "012-345678-901"), accountRows(scotran))
        tap(scotran.view(R.id.tab2))
        assertEquals("SG-998877-66", accountRows(scotran)[5])
        // Child 2 is the account number row. Its copy button puts the value on the clipboard and
        // shows a popup.
        tap(scotran.view<LinearLayout>(R.id.layout_scotran_info).getChildAt(2).findViewById(R.id.btn_copy))
        assertEquals("SG-998877-66", (scotran.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        awaitPopup("已复制")

        tap(scotran.view(R.id.view_pick))
        answerPicker(scotran, photo(scotran))
        AppDriver.waitUntil("the receipt") { scotran.view<View>(R.id.view_picked).isShown }
        tap(scotran.view(R.id.btn_commit))

        val confirm = AppDriver.next(scotran)
        assertTrue(confirm is DepositScotranConfirmActivity)
        assertTrue(AppDriver.visibleTexts(confirm).containsAll(listOf("美元 $", "1,000.00", "银行转账", "张伟", "800001")))
        // The receipt name shows that the picked PNG was compressed to a .jpg file before it was
        // submitted.
        assertTrue(confirm.text(R.id.tv_receipt).matches(Regex("compress.*\\.jpg")))
        tap(confirm.view(R.id.btn_commit))

        val receipt = AppDriver.next(confirm, "the receipt screen")
        val deposit = store.deposits.last()
        assertTrue(receipt is DepositOfflineSuccessActivity)
        // The receipt screen shows the currency name without its symbol, the amount with two
        // decimals, and "处理中" for the stored "processing" status.
        assertEquals(listOf(deposit.id, "美元", "1,000.00", "银行转账", "张伟", "处理中"),
            listOf(R.id.tv_transaction_id, R.id.tv_ccy, R.id.tv_amt, R.id.tv_method, R.id.tv_client, R.id.tv_transaction_status).map { receipt.text(it) })
        assertEquals(listOf("2", "USD", 1000.0, "processing"), listOf(deposit.gateway.get("id").asString, deposit.currency, deposit.amount, deposit.status))
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), deposit.receipt!!.take(2))
        // Once the receipt is shown, every earlier deposit screen is finishing.
        assertTrue(confirm.isFinishing && scotran.isFinishing && select.isFinishing)

        tap(receipt.view(R.id.btn_capture))
        assertEquals("已保存到相册", popupText())
        tap(receipt.view(R.id.btn_commit))
        assertTrue(AppDriver.next(receipt) is TransactionRecordActivity)
    }

    @Test
    fun aDepositWithoutAnAccountListTakesItsReceiptThroughItsOwnScreens() {
        // This time the form is reached from Mine through fund management rather than from the
        // tab. That host's form is passed on, so requestGateways does not switch tabs.
        val form = Funds.fundManagement(AppDriver.startSignedIn(), "入金")
        assertTrue(form is DepositActivity)
        val select = requestGateways(form, "泰达币 ₮", "500", Funds.depositForm(form))
        assertEquals(listOf("USDT 转账"), gatewayLabels(select))
        chooseGateway(select, "USDT 转账")
        val offline = AppDriver.next(select)

        assertTrue(offline is DepositOfflineActivity)
        assertEquals("USDT 转账", offline.text(R.id.tv_gateway_name))
        // The hint puts the gateway's own name into the instructions.
        assertEquals("请使用USDT 转账转账，完成后上传付款凭证。如有疑问，请联系客服。", offline.text(R.id.tv_hint))
        tap(offline.view(R.id.view_pick))
        answerPicker(offline, photo(offline))
        AppDriver.waitUntil("the receipt") { offline.view<View>(R.id.view_picked).isShown }
        tap(offline.view(R.id.btn_commit))

        val confirm = AppDriver.next(offline)
        assertTrue(confirm is DepositOfflineConfirmActivity)
        assertTrue(AppDriver.visibleTexts(confirm).containsAll(listOf("泰达币 ₮", "500.00", "USDT 转账")))
        tap(confirm.view(R.id.btn_commit))

        val receipt = AppDriver.next(confirm, "the receipt screen")
        val deposit = store.deposits.last()
        assertTrue(receipt is DepositOfflineSuccessActivity)
        assertEquals(listOf(deposit.id, "泰达币", "500.00", "USDT 转账", "处理中"),
            listOf(R.id.tv_transaction_id, R.id.tv_ccy, R.id.tv_amt, R.id.tv_method, R.id.tv_transaction_status).map { receipt.text(it) })
        assertEquals(listOf("3", "USDT", 500.0), listOf(deposit.gateway.get("id").asString, deposit.currency, deposit.amount))
        assertTrue(deposit.receipt!!.isNotEmpty() && offline.isFinishing && select.isFinishing)
    }

    @Test
    fun guestsGetTheGuestDialogInsteadOfDepositsAndFundManagement() {
        // Passing null starts the app as a guest.
        val main = AppDriver.startSignedIn(null)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.selectedItemId = R.id.navigation_ck
        awaitPopup("此功能仅限会员使用，请先登录。")
        // The guest is refused: a popup appears and the navigation doesn't stay on the deposit
        // tab.
        assertTrue(nav.selectedItemId != R.id.navigation_ck)
        AppDriver.dialog()!!.dismiss()

        // The fund management row in Mine is refused the same way and opens no screen.
        Funds.mineRow(main, "资金管理")
        awaitPopup("此功能仅限会员使用，请先登录。")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun amountsAreGroupedAsTypedAndRefusedOutsideTheCurrencysRange() {
        val before = store.deposits.size
        val main = AppDriver.startSignedIn()
        val tab = Funds.depositTab(main)
        val amount = tab.findViewById<EditText>(R.id.et_amount)
        amount.setText("1234567.5")
        // Grouping is applied as the user types, and the decimal part stays as typed.
        assertEquals("1,234,567.5", amount.text.toString())

        tap(tab.findViewById(R.id.btn_commit))
        // 1,234,567.5 is above the 50000 top of the yuan's 100 to 50000 range. After the popup is
        // confirmed the amount is cleared but the currency stays.
        awaitPopup("金额须在 100 至 50000 人民币 之间")
        confirmPopup()
        AppDriver.waitUntil("the form again") { amount.text.isEmpty() && tab.findViewById<EditText>(R.id.et_ccy).text.isNotEmpty() }

        tap(tab.findViewById(R.id.btn_commit))
        // An empty amount gets a different refusal. Neither refusal creates a deposit or opens a
        // screen.
        awaitPopup("请输入正确金额")
        assertEquals(before, store.deposits.size)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun gatewayTermsMustBeAcceptedAndEachGatewayShowsItsOwnTerms() {
        val main = AppDriver.startSignedIn()
        val select = requestGateways(main, "人民币 ¥", "500")
        // With accept false the terms box stays unticked, and pressing next is refused.
        chooseGateway(select, "银行转账", accept = false)

        awaitPopup("请先阅读并同意条款及细则。")
        // With two gateways, position 2 is the last row. It carries the terms of the gateway that
        // was chosen, under that gateway's title.
        val footer = Funds.row(select.view(R.id.recyclerView), 2)
        assertEquals("银行转账须知", footer.findViewById<TextView>(R.id.tv_tac_title).text.toString())
        assertTrue(AppDriver.visibleTexts(select).containsAll(listOf("转账", "1.", "请上传清晰的转账凭证。", "2.", "款项核实后一个工作日内到账。")))
        assertNull(shadowOf(select).nextStartedActivity)
    }

    @Test
    fun aReceiptIsRequiredAndOnlyAnImageIsTakenForIt() {
        val main = AppDriver.startSignedIn()
        val select = requestGateways(main, "人民币 ¥", "500")
        chooseGateway(select, "银行转账")
        val scotran = AppDriver.next(select)

        // Commit without a receipt is refused before any screen opens.
        tap(scotran.view(R.id.btn_commit))
        awaitPopup("请上传付款凭证")
        confirmPopup()

        tap(scotran.view(R.id.view_pick))
        // A text file is turned away by the format check, and nothing is shown as picked.
        answerPicker(scotran, File(scotran.cacheDir, "notes.txt").apply { writeText("not an image") })
        awaitPopup("图片格式错误，请选择JPG或PNG图片。")
        assertFalse(scotran.view<View>(R.id.view_picked).isShown)
        assertNull(shadowOf(scotran).nextStartedActivity)
    }

    @Test
    fun aSingleListedAccountOffersTheGatewaysLoginAndTutorialPages() {
        // The second account of the seed's second gateway is taken out for this test. finally adds
        // it back at the end even if an assertion fails, so the other tests still see two
        // accounts.
        val accounts = store.seed.getAsJsonArray("gateways")[1].asJsonObject.getAsJsonArray("accounts")
        val second = accounts.remove(1)
        try {
            openSingleAccount()
        } finally {
            accounts.add(second)
        }
    }

    private fun openSingleAccount() {
        val main = AppDriver.startSignedIn()
        val select = requestGateways(main, "人民币 ¥", "500")
        chooseGateway(select, "银行转账")
        val scotran = AppDriver.next(select)

        // With a single account there are no tabs, and the first hint becomes a link telling the
        // user to log in first.
        assertFalse(scotran.view<View>(R.id.tabLayout).isShown)
        assertEquals("Stub Bank Hong Kong", accountRows(scotran)[1])
        assertEquals("第一步：登录银行转账完成转账", scotran.text(R.id.tv_hint_1))
        tap(scotran.view(R.id.tv_hint_1))
        // The first hint opens the gateway's guide page without a language. The second opens the
        // same page with lang=sc.
        assertEquals("https://localhost:8443/page/guide/2", browsed(scotran))
        tap(scotran.view(R.id.tv_hint_2))
        assertEquals("https://localhost:8443/page/guide/2?lang=sc", browsed(scotran))
    }

    /** Title and value of each row of the shown account. */
    private fun accountRows(scotran: android.app.Activity): List<String> {
        // Each child of layout_scotran_info is one row of the shown account.
        val rows = scotran.view<LinearLayout>(R.id.layout_scotran_info)
        return (0 until rows.childCount).flatMap { i ->
            listOf(R.id.tv_title, R.id.tv_content).map { rows.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
    }
}
