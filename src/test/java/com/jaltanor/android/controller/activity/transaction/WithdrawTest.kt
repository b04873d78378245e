/*
 * Drives the withdrawal flow end to end under Robolectric against StubServer: the trading-password
 * screen, the withdrawal form, the confirmation screen, the receipt and the transaction records.
 * Tests reach the form either inline or through withdrawalForm. They wait with ready until the
 * server's withdrawal methods have loaded, and fill the form with request. refused checks that a
 * rejected submit leaves the form open and starts nothing. Some tests change the shared
 * StubServer.store (a bank review, the bank fields) and undo the change in a finally block.
 * Assertions cover both what each screen shows and what the store recorded.
 */
package com.jaltanor.android.controller.activity.transaction

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.information.InformationActivity
import com.jaltanor.android.controller.activity.password.RePwdVerifyOneActivity
import com.jaltanor.android.controller.activity.transaction.Funds.text
import com.jaltanor.android.controller.activity.transaction.Funds.view
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.awaitPopup
import com.jaltanor.android.support.AppDriver.confirmPopup
import com.jaltanor.android.support.AppDriver.popupText
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WithdrawTest : BackendTest() {

    /**
     * A getter rather than a stored value, so each use reads StubServer.store at that moment.
     */
    private val store get() = StubServer.store

    @Test
    fun aWithdrawalPassesThePasswordCheckAndIsConfirmedWithTheBankDetailsThenRecorded() {
        // The balance is read before the flow so the end of the test can check that exactly the
        // withdrawn 1000 was taken off.
        val balance = store.clients["800001"]!!.balance
        val main = AppDriver.startSignedIn()
        val pwd = Funds.fundManagement(main, "出金")
        assertTrue(pwd is WithdrawInputPwdActivity)
        // Committing with the field still empty must give the enter-password prompt before
        // anything reaches the server.
        tap(pwd.view(R.id.btn_commit))
        awaitPopup("请输入交易密码")
        confirmPopup()
        // A wrong password first: the server must refuse it with the wrong-password popup, and
        // only the following correct one opens the form.
        enter(pwd, "Test4321")
        awaitPopup("密码错误")
        confirmPopup()
        enter(pwd, "Test1234")

        val form = ready(AppDriver.next(pwd, "the withdrawal form"))
        // The password screen finishes itself once the form opens, so it is not left behind the
        // form.
        assertTrue(form is WithdrawActivity && pwd.isFinishing)
        request(form, "银行卡", "1000")
        // The amount is echoed with a thousands separator: typed 1000 shows as "1,000".
        assertTrue(AppDriver.visibleTexts(form).containsAll(listOf("银行出金须知", "到账时间", "1.", "工作日16:00前申请，当日处理。", "1,000")))
        tap(form.view(R.id.btn_commit))

        val confirm = confirmation(form)
        // details reads amount, client, client id, bank label, bank name and account, in that
        // order; on confirmation the amount has two decimals.
        assertEquals(listOf("1,000.00", "张伟", "800001", "银行名称", "中国工商银行", "6222020200112233445"), details(confirm))
        tap(confirm.view(R.id.btn_commit))

        val receipt = AppDriver.next(confirm, "the receipt")
        // The newest withdrawal in the store is taken to be the one just confirmed; its id must
        // appear on the receipt and later in the records.
        val w = store.withdrawals.last()
        // Both the confirmation and the form finish, so the receipt is the only withdrawal screen
        // still open.
        assertTrue(receipt is WithdrawSuccessActivity && confirm.isFinishing && form.isFinishing)
        assertEquals(listOf(w.id, "1,000.00", "张伟", "800001", "中国工商银行", "6222020200112233445"),
            listOf(R.id.tv_transaction_id, R.id.tv_amt, R.id.tv_client, R.id.tv_client_id, R.id.tv_bank, R.id.tv_bank_id).map { receipt.text(it) })
        // Picking the bank card method is recorded as "bank", and the status stays "processing",
        // which the records row shows as 处理中.
        assertEquals(listOf("800001", "bank", 1000.0, "processing"), listOf(w.clientId, w.method, w.amount, w.status))
        // The balance drops on submission already, while the withdrawal is still processing.
        assertEquals(balance - 1000, store.clients["800001"]!!.balance, 0.0)

        tap(receipt.view(R.id.btn_capture))
        assertEquals("已保存到相册", popupText())
        tap(receipt.view(R.id.btn_commit))
        val records = AppDriver.next(receipt)
        assertTrue(records is TransactionRecordActivity)
        // The records list loads asynchronously, so the test waits for row 0 to carry the new id
        // before checking that row's other cells.
        AppDriver.waitUntil("the withdrawal") { Funds.recordRow(records, 0)?.contains(w.id) == true }
        assertTrue(Funds.recordRow(records, 0)!!.containsAll(listOf("出金", "1,000.00", "处理中")))
    }

    @Test
    fun theServersRefusalsAreShownAndNothingIsWithdrawn() {
        // Count and balance are taken first: none of the refusals below may add a withdrawal or
        // move money.
        val before = store.withdrawals.size
        val balance = store.clients["800001"]!!.balance
        val form = withdrawalForm("800001", "Test1234")
        // An amount is typed but no method is picked yet, so the first refusal is about the
        // method.
        form.view<EditText>(R.id.et_amount).setText("500")
        refused(form, "请选择到账方式")
        request(form, "银行卡", "50")
        // 50 is below the minimum of 100.
        refused(form, "最低出金金额为 100 美金")
        form.view<EditText>(R.id.et_amount).setText("30000")
        // 30000 exceeds the balance; the message formats it with "%,.2f", e.g. 12345.6 becomes
        // 12,345.60.
        refused(form, "可用余额不足（${"%,.2f".format(balance)} 美金）")
        form.view<EditText>(R.id.et_amount).setText("500")
        // request ticked the terms box; unticking it with a valid amount leaves the terms as the
        // only reason to refuse.
        form.view<CheckBox>(R.id.cb_xy).isChecked = false
        refused(form, "请阅读并同意出金须知")

        form.view<CheckBox>(R.id.cb_xy).isChecked = true
        // A review time under "bank" puts the bank details under review on the server; the finally
        // block approves it again so later tests are not blocked.
        store.clients["800001"]!!.reviews["bank"] = System.currentTimeMillis()
        try {
            tap(form.view(R.id.btn_commit))
            awaitPopup("银行资料审核中")
            // The under-review dialog can only be closed with its close icon, since it has no OK
            // button.
            assertFalse(AppDriver.dialog()!!.findViewById<View>(R.id.btn_ok).isShown)
            assertTrue(AppDriver.dialog()!!.findViewById<View>(R.id.iv_close).isShown)
        } finally {
            store.approveReviews("800001")
        }
        assertEquals(before, store.withdrawals.size)
        assertEquals(balance, store.clients["800001"]!!.balance, 0.0)
    }

    @Test
    fun anIncompleteBankLeadsToTheInformationScreen() {
        val form = withdrawalForm("800002", "Abc12345")
        // The method row is hidden for this client, so the test skips request and sets the terms
        // box and amount directly.
        assertEquals(View.GONE, form.view<View>(R.id.field_method).visibility)
        form.view<CheckBox>(R.id.cb_xy).isChecked = true
        form.view<EditText>(R.id.et_amount).setText("500")
        tap(form.view(R.id.btn_commit))
        awaitPopup("请先完善银行资料")
        assertEquals("前往完善", AppDriver.dialog()!!.findViewById<android.widget.Button>(R.id.btn_ok).text.toString())
        confirmPopup()

        // The started intent is read only after the popup is confirmed, because confirming is what
        // leads to the information screen.
        val info = shadowOf(form).nextStartedActivity
        assertEquals(InformationActivity::class.java.name, info.component!!.className)
        // The information screen opens in bank-edit mode, passed as "editMode" inside the bundle
        // extra "intent_data", and the form closes.
        assertEquals("bank_edit", info.getBundleExtra("intent_data")!!.getString("editMode"))
        assertTrue(form.isFinishing)
    }

    @Test
    fun aMemberWhoMayNotWithdrawIsTurnedBackBeforeThePassword() {
        val main = AppDriver.startSignedIn("800003", "Pass5678")
        val pwd = Funds.fundManagement(main, "出金")
        // The refusal comes as the password screen opens, before any password is typed, and
        // confirming it closes that screen.
        awaitPopup("您的账户暂不可出金")
        confirmPopup()
        assertTrue(pwd.isFinishing)
    }

    @Test
    fun afterMoreThanThreeWrongPasswordsTheNextTryLeadsToThePasswordReset() {
        val main = AppDriver.startSignedIn()
        val pwd = Funds.fundManagement(main, "出金")
        // Four wrong tries (Wrong000 to Wrong300) each give the plain wrong-password popup.
        repeat(4) {
            enter(pwd, "Wrong${it}00")
            awaitPopup("密码错误")
            confirmPopup()
        }
        // The fifth try is refused even with the correct password: the popup carries the reset
        // hint, the field is cleared, and confirming opens the first reset step.
        enter(pwd, "Test1234")
        awaitPopup("密码错误。如忘记密码，请点击下一步重置。")
        assertEquals("", pwd.text(R.id.et_pwd))
        confirmPopup()
        assertEquals(RePwdVerifyOneActivity::class.java.name, shadowOf(pwd).nextStartedActivity.component!!.className)
    }

    @Test
    fun aUsdtWithdrawalIsConfirmedWithTheWallet() {
        val form = withdrawalForm("800001", "Test1234")
        request(form, "USDT", "200")
        // The USDT method brings its own terms, which differ from the bank card terms.
        assertTrue(AppDriver.visibleTexts(form).containsAll(listOf("USDT 出金须知", "请核对钱包地址及网络。")))
        tap(form.view(R.id.btn_commit))

        val confirm = confirmation(form)
        // For USDT the bank label, bank and account rows show the network label, the network and
        // the wallet address.
        assertEquals(listOf("200.00", "张伟", "800001", "USDT网络", "TRC20", "TXb9vQ7d3kJ8mN2pR5sT6uV8wX1yZ3aB4c"), details(confirm))
        tap(confirm.view(R.id.btn_commit))
        val receipt = AppDriver.next(confirm, "the receipt")
        assertEquals("TRC20", receipt.text(R.id.tv_bank))
        // The store records this method as "usdt" with the typed amount.
        assertEquals(listOf("usdt", 200.0), store.withdrawals.last().let { listOf(it.method, it.amount) })
    }

    @Test
    fun anOtherBankShowsItsTypedNameOnConfirmationAndReceipt() {
        // bank is a JSON object in the store; code "999" with a typed name is expected to show
        // that name. The finally block puts back code "1" and an empty name.
        val bank = store.clients["800001"]!!.bank
        bank.addProperty("client_bank", "999")
        bank.addProperty("client_bank_name", "上海农商银行")
        try {
            val form = withdrawalForm("800001", "Test1234")
            request(form, "银行卡", "300")
            tap(form.view(R.id.btn_commit))
            val confirm = confirmation(form)
            assertEquals("上海农商银行", confirm.text(R.id.tv_bank))
            tap(confirm.view(R.id.btn_commit))
            assertEquals("上海农商银行", AppDriver.next(confirm, "the receipt").text(R.id.tv_bank))
        } finally {
            bank.addProperty("client_bank", "1")
            bank.addProperty("client_bank_name", "")
        }
    }

    /**
     * The outcome of each try arrives as a popup or as the next screen, so callers wait for
     * whichever one they expect.
     */
    private fun enter(pwd: Activity, password: String) {
        pwd.view<EditText>(R.id.et_pwd).setText(password)
        tap(pwd.view(R.id.btn_commit))
    }

    /** [clientId] from the launcher through the password check to the withdrawal form, once it is ready. */
    private fun withdrawalForm(clientId: String, password: String): Activity {
        // The login password is typed again as the trading password, so each client passed in must
        // use the same password for both.
        val pwd = Funds.fundManagement(AppDriver.startSignedIn(clientId, password), "出金")
        enter(pwd, password)
        return ready(AppDriver.next(pwd, "the withdrawal form"))
    }

    /** The form once the server's methods have come (with a single method, its terms too). */
    private fun ready(form: Activity): Activity = form.also {
        // Several methods leave the picker showing its placeholder, while a single method shows
        // its terms instead, so either condition means the form is ready.
        AppDriver.waitUntil("the methods") {
            form.text(R.id.et_arrival_method) == "请选择" || form.view<View>(R.id.layout_tac).isShown
        }
    }

    /** Method [method] picked, its terms accepted, amount [amount] typed. */
    private fun request(form: Activity, method: String, amount: String) {
        // Focusing the method field opens the picker that pickItem chooses from.
        AppDriver.focus(form.view(R.id.et_arrival_method))
        AppDriver.pickItem(method)
        // The terms may come after the pick: they show, and clear the box, once they are there.
        AppDriver.waitUntil("the method's terms") { form.view<View>(R.id.layout_tac).isShown }
        form.view<CheckBox>(R.id.cb_xy).isChecked = true
        form.view<EditText>(R.id.et_amount).setText(amount)
    }

    private fun refused(form: Activity, message: String) {
        tap(form.view(R.id.btn_commit))
        awaitPopup(message)
        confirmPopup()
        // A refusal must neither finish the form nor start another screen.
        assertTrue(!form.isFinishing && shadowOf(form).nextStartedActivity == null)
    }

    private fun confirmation(form: Activity): Activity {
        val confirm = AppDriver.next(form, "the confirmation")
        assertTrue(confirm is WithdrawConfirmActivity)
        // The client's details reach the confirmation asynchronously; a filled account field means
        // they are all in.
        AppDriver.waitUntil("the client's details") { confirm.text(R.id.tv_bank_id).isNotEmpty() }
        return confirm
    }

    private fun details(confirm: Activity) = listOf(R.id.tv_amt, R.id.tv_client, R.id.tv_client_id, R.id.tv_bank_title, R.id.tv_bank, R.id.tv_bank_id)
        .map { confirm.text(it) }
}
