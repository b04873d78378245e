/*
 * Walks the registration as a user would, through RegisterDriver and AppDriver, against the stub
 * server. The path runs from the QR code and nationality through personal details, the e-mail
 * confirmation popup and bank details. It continues with the document notes and four picture
 * uploads, the questionnaire, and the terms with their PDF and signature, ending at the login
 * screen. The main test reads the application the stub store received and checks its fields. The
 * others check server-side field errors on step 1, a stopped server during the nationality step,
 * and the questionnaire's hints and per-answer validation. toPersonal, fillPersonal and
 * fromEmailToQuestionnaire run in that order, each taking the screen the previous one returned.
 */
package com.jaltanor.android.controller.activity.register

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.register.RegisterDriver.choose
import com.jaltanor.android.controller.activity.register.RegisterDriver.click
import com.jaltanor.android.controller.activity.register.RegisterDriver.field
import com.jaltanor.android.controller.activity.register.RegisterDriver.pickImage
import com.jaltanor.android.controller.activity.register.RegisterDriver.popupButton
import com.jaltanor.android.controller.activity.register.RegisterDriver.qrImage
import com.jaltanor.android.controller.activity.register.RegisterDriver.tap
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.utils.PdfActivity
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.widget.PopupRegisterEmail
import com.jaltanor.android.widget.PopupRegisterLoading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import stub.server.s
import java.io.File

/** A new user opens an account, from the QR code to the login screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterAccountOpeningTest : BackendTest() {
    companion object {
        /**
         * The eight investment-experience pickers. They are answered together in the main test and
         * have their hints checked together in the questionnaire test.
         */
        val EXPERIENCE = listOf(R.id.et_inv_exp_exchange, R.id.et_inv_exp_option, R.id.et_inv_exp_securities, R.id.et_inv_exp_futures,
            R.id.et_inv_exp_fund, R.id.et_inv_exp_bonds, R.id.et_inv_exp_commodity, R.id.et_inv_exp_other)
    }

    @Test
    fun aNewUserOpensAnAccountAndTheServerHoldsTheApplication() {
        val personal = toPersonal()
        fillPersonal(personal, "lina@example.com", "110101199001050026")
        click(personal, R.id.btn_commit)
        val invest = fromEmailToQuestionnaire(personal)

        // choose opens the field's picker dialog and taps the row showing the label, while
        // free-text fields are filled with setText.
        choose(invest.field(R.id.et_employment_status), "受雇")
        invest.field(R.id.et_job_nature).setText("工程师")
        invest.field(R.id.et_employer_name).setText("深圳科技有限公司")
        invest.field(R.id.et_employer_address).setText("深圳市南山区")
        invest.field(R.id.et_employer_tel).setText("075588888888")
        // The picked label is sent as a code, not as text: this choice arrives on the server as
        // client_career_experience "2".
        choose(invest.field(R.id.et_career_experience), "3至5年")
        choose(invest.field(R.id.et_annual_income), "10万至50万")
        choose(invest.field(R.id.et_net_current_assets), "50万至100万")
        choose(invest.field(R.id.et_expected_inv_amount), "1万至5万")
        choose(invest.field(R.id.et_inv_knowledge), "一般")
        for (id in EXPERIENCE) choose(invest.field(id), "无")
        click(invest, R.id.btn_commit)

        val sign = AppDriver.next(invest, "the terms and signature")
        // The terms arrive from the server, so the test waits until all three entries have been
        // added.
        AppDriver.waitUntil("the terms") { sign.findViewById<ViewGroup>(R.id.layout_tac_content).childCount == 3 }
        val link = sign.findViewById<ViewGroup>(R.id.layout_tac_content).getChildAt(0).findViewById<TextView>(R.id.tv_content)
        (link.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(link) }
        val pdf = AppDriver.next(sign, "the terms PDF")
        assertTrue(pdf is PdfActivity)
        assertTrue(AppDriver.visibleTexts(pdf).contains("《客户协议》"))
        // The PDF is written to filesDir as temp.pdf in the background. Its content must begin
        // with the %PDF marker.
        AppDriver.waitUntil("the PDF file") { File(pdf.filesDir, "temp.pdf").isFile }
        assertTrue(File(pdf.filesDir, "temp.pdf").readText().startsWith("%PDF"))

        click(sign, R.id.iv_sign)
        // The signature pad opens as the newest dialog. A stroke is drawn on it before confirming,
        // so a non-empty signature is attached.
        val pad = ShadowDialog.getLatestDialog()
        drawStroke(pad.findViewById(R.id.signature_pad))
        pad.findViewById<View>(R.id.btn_confirm).performClick()
        // Counting applications first lets the test detect the new one by growth of the store
        // rather than by a known id.
        val before = StubServer.store.applications.size
        click(sign, R.id.btn_commit)

        AppDriver.waitUntil("the application") { StubServer.store.applications.size > before }
        val application = StubServer.store.applications.values.last()
        // The done popup's text is built by the stub store from the apply_done_content template
        // and the new application's id.
        AppDriver.waitUntil("the done popup") { AppDriver.visibleTexts(sign).contains(StubServer.store.text("apply_done_content", "sc", application.id)) }
        popupButton()
        assertTrue(AppDriver.next(sign, "the login screen") is LoginActivity)

        val info = application.info
        assertEquals("8001", info.s("client_broker_id"))
        assertEquals("李娜", info.s("client_full_name"))
        assertEquals("1990-01-05", info.s("client_dob"))
        assertEquals("86", info.s("client_mobile_tel_code"))
        assertEquals("3", info.s("client_province"))
        assertEquals("4", info.s("client_bank"))
        assertEquals("6225880137000001", info.s("client_bank_account_number"))
        // The label chosen for employment status is sent as the code "employed".
        assertEquals("employed", info.s("client_employment_status"))
        assertEquals("深圳科技有限公司", info.s("client_employer_name"))
        assertEquals("2", info.s("client_career_experience"))
        for (k in listOf("client_gov_id_copy", "client_gov_id_copy_back", "client_bank_atmcard_copy", "client_residence_proof"))
            // All four document pictures arrive as JPEG data URLs, even though the picked files
            // were PNG.
            assertTrue(k, info.s(k)!!.startsWith("data:image/jpg;base64,/9j/"))
        assertTrue(info.s("client_signature")!!.startsWith("data:image/png;base64,"))
    }

    @Test
    fun theServerMarksTheFieldsItRefusesAndTheUserFixesThem() {
        val personal = toPersonal()
        // An e-mail without a domain and a five-digit ID number are the values the server is
        // expected to refuse.
        fillPersonal(personal, "lina@", "12345")
        click(personal, R.id.btn_commit)

        val emailError = personal.findViewById<TextView>(R.id.tv_error_email)
        AppDriver.waitUntil("the field errors") { emailError.isShown }
        // The error texts are the stub server's own bad_email and bad_gov_id strings, shown under
        // their fields.
        assertEquals(StubServer.store.text("bad_email", "sc"), emailError.text.toString())
        assertEquals(StubServer.store.text("bad_gov_id", "sc"), personal.findViewById<TextView>(R.id.tv_error_id_number).text.toString())
        // The field's tag holds the drawable resource it was given, here the error background.
        assertEquals(R.drawable.edit_account_selector_error, personal.field(R.id.et_email).tag)
        assertFalse(personal.findViewById<View>(R.id.tv_error_name).isShown)

        personal.field(R.id.et_email).setText("lina@example.com")
        personal.field(R.id.et_id_number).setText("110101199001050042")
        click(personal, R.id.btn_commit)
        // Once both values are fixed, step 1 passes and the e-mail confirmation popup opens.
        AppDriver.waitUntil("the e-mail confirmation") { ShadowDialog.getLatestDialog() is PopupRegisterEmail }
    }

    @Test
    fun aNetworkFailureTakesTheLoaderDownAndShowsTheNetworkError() {
        val scan = RegisterDriver.openRegister()
        pickImage(scan, qrImage("JALTANOR-REG-8001"))
        val country = AppDriver.next(scan)
        choose(country.field(R.id.et_country), "中国")
        // The stub server is stopped before the submit so the request fails. The finally block
        // restarts it even when an assertion fails, so later tests still find it running.
        StubServer.stop()
        try {
            click(country, R.id.btn_commit)
            AppDriver.waitUntil("the network error") { country.findViewById<View>(R.id.view_network_error).isShown }
            // The loading popup must still be the newest dialog, having been shown for the
            // request, and must no longer be showing.
            assertTrue(ShadowDialog.getLatestDialog() is PopupRegisterLoading)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun theQuestionnaireShowsEachQuestionsHintAndChecksEachAnswer() {
        // Every question's placeholder in the stub data becomes "选择" plus its key. This lets the
        // expected hint be derived from the field id: et_inv_exp_other gives
        // "选择client_inv_exp_other".
        StubServer.store.staticData.getValue("sc").getAsJsonObject("questionnaire_list").entrySet()
            .forEach { (key, question) -> question.asJsonObject.addProperty("placeholder", "选择$key") }
        val personal = toPersonal()
        fillPersonal(personal, "lina@example.com", "110101199001050069")
        click(personal, R.id.btn_commit)
        val invest = fromEmailToQuestionnaire(personal)
        val pickers = listOf(R.id.et_employment_status, R.id.et_career_experience, R.id.et_annual_income, R.id.et_net_current_assets,
            R.id.et_expected_inv_amount, R.id.et_inv_knowledge) + EXPERIENCE
        for (id in pickers) assertEquals("选择client_" + invest.resources.getResourceEntryName(id).removePrefix("et_"), invest.field(id).hint)

        // Tapping a question highlights only its own row in lightGray, and the annual income row
        // is not highlighted.
        tap(invest.field(R.id.et_net_current_assets))
        assertEquals(invest.getColor(R.color.lightGray), (invest.findViewById<View>(R.id.netCurrentAssets).background as ColorDrawable).color)
        assertFalse((invest.findViewById<View>(R.id.annualIncome).background as? ColorDrawable)?.color == invest.getColor(R.color.lightGray))
        // Closing the picker without an answer marks that question as needing one.
        ShadowDialog.getLatestDialog().cancel()
        AppDriver.settle(100)
        assertTrue(invest.findViewById<View>(R.id.tv_error_net_current_assets).isShown)
        choose(invest.field(R.id.et_career_experience), "1年以下")
        choose(invest.field(R.id.et_net_current_assets), "10万以下")
        // Picking an answer clears the error the cancelled picker had left.
        assertFalse(invest.findViewById<View>(R.id.tv_error_net_current_assets).isShown)
        choose(invest.field(R.id.et_employment_status), "退休")
        // With retired as the status, the employment details block is hidden.
        assertFalse(invest.findViewById<View>(R.id.view_employment_status).isShown)

        click(invest, R.id.btn_commit)
        val incomeError = invest.findViewById<TextView>(R.id.tv_error_annual_income)
        AppDriver.waitUntil("the unanswered questions") { incomeError.isShown }
        // Unanswered questions show the server's required text. Questions answered earlier, such
        // as career experience, show none.
        assertEquals(StubServer.store.text("required", "sc"), incomeError.text.toString())
        assertTrue(invest.findViewById<View>(R.id.tv_error_inv_exp_other).isShown)
        assertFalse(invest.findViewById<View>(R.id.tv_error_career_experience).isShown)
        // The label steps aside while the field is being corrected, and comes back if it is left unanswered.
        tap(invest.field(R.id.et_annual_income))
        assertFalse(incomeError.isShown)
        ShadowDialog.getLatestDialog().cancel()
        AppDriver.settle(100)
        assertTrue(incomeError.isShown)
    }

    /** From the launcher through the QR code and the nationality (China) to step 1. */
    private fun toPersonal(): Activity {
        val scan = RegisterDriver.openRegister()
        pickImage(scan, qrImage("JALTANOR-REG-8001"))
        val country = AppDriver.next(scan)
        choose(country.field(R.id.et_country), "中国")
        click(country, R.id.btn_commit)
        return AppDriver.next(country, "the personal details").also { assertTrue(it is RegisterInfoPersonalActivity) }
    }

    /** Everything step 1 asks (born 1990-01-05, living in Shenzhen, mail to the same address). */
    private fun fillPersonal(personal: Activity, email: String, idNumber: String) {
        personal.field(R.id.et_name).setText("李娜")
        tap(personal.field(R.id.et_dob))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(1990, 0, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        personal.field(R.id.et_id_number).setText(idNumber)
        personal.field(R.id.et_mobile_tel).setText("13700137000")
        personal.field(R.id.et_email).setText(email)
        click(personal, R.id.btn_female)
        click(personal, R.id.btn_residential_address_same_no)
        choose(personal.field(R.id.et_residential_area_province), "广东省")
        choose(personal.field(R.id.et_residential_area_city), "深圳市")
        personal.field(R.id.et_residential_address_full).setText("南山区科技园1号")
        click(personal, R.id.btn_mail_address_same_yes)
    }

    /** The e-mail confirmation after step 1, the bank details (step 2) and the four pictures (step 3). */
    private fun fromEmailToQuestionnaire(personal: Activity): Activity {
        AppDriver.waitUntil("the e-mail confirmation") { ShadowDialog.getLatestDialog() is PopupRegisterEmail }
        // The entered address must be among the last three texts on screen, which is where the
        // confirmation popup shows it.
        assertTrue(AppDriver.visibleTexts(personal).takeLast(3).contains(personal.field(R.id.et_email).text.toString()))
        popupButton()
        val bank = AppDriver.next(personal, "the bank details")
        choose(bank.field(R.id.et_bank_area_province), "北京市")
        choose(bank.field(R.id.et_bank_area_city), "北京市")
        bank.field(R.id.et_bank_branch_address).setText("中关村支行")
        choose(bank.field(R.id.et_bank_name_select), "招商银行")
        bank.field(R.id.et_bank_account).setText("6225880137000001")
        click(bank, R.id.btn_commit)

        val note = AppDriver.next(bank, "the document notes")
        click(note, R.id.btn_commit)
        val doc = AppDriver.next(note, "the document upload")
        // Each upload button is paired with the label that becomes visible once its picture has
        // been compressed.
        for ((slot, shown) in listOf(R.id.iv_id_card_front to R.id.tv_id_card_front_upload, R.id.iv_id_card_reverse to R.id.tv_id_card_reverse_upload,
                R.id.iv_bank_card_front to R.id.tv_bank_card_front_upload, R.id.iv_address to R.id.tv_address_upload)) {
            // A QR image of any text serves only as an ordinary picture here.
            pickImage(doc, qrImage("photo"), slot)
            AppDriver.waitUntil("the compressed picture") { doc.findViewById<View>(shown).visibility == View.VISIBLE }
        }
        click(doc, R.id.btn_commit)
        return AppDriver.next(doc, "the questionnaire").also { assertTrue(it is RegisterInfoInvestActivity) }
    }

    private fun drawStroke(pad: SignaturePad) {
        // The pad is given a size only after layout, and the stroke's points need that size to
        // land inside it.
        AppDriver.waitUntil("the signature pad") { pad.width > 0 }
        // All events share one down time t and are 20 ms apart. The result is a down at t, moves
        // at t+20 and t+40, and an up at t+60.
        val t = SystemClock.uptimeMillis()
        val points = listOf(20f to 20f, 60f to 50f, 100f to 30f, 140f to 60f)
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, y, 0))
        }
    }
}
