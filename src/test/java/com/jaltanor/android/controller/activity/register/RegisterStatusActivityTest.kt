/*
 * Walks an applicant through the follow-up of an application against StubServer.store, entirely
 * through the UI. lookUp and fillIn type an application id, choose the first dialling code and a
 * phone number, send them, and wait for the status popup. Each test then moves screen by screen
 * with AppDriver.next, edits fields and commits. It dismisses every popup with popupButton before
 * asking for the next screen. At the end it reads the stored Application to check the status and
 * the info the server kept. application() adds applications built from a deep copy of 700001's
 * info, so the shared seeded record stays as it was.
 */
package com.jaltanor.android.controller.activity.register

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.LoginActivity
import com.jaltanor.android.controller.activity.register.RegisterDriver.choose
import com.jaltanor.android.controller.activity.register.RegisterDriver.click
import com.jaltanor.android.controller.activity.register.RegisterDriver.field
import com.jaltanor.android.controller.activity.register.RegisterDriver.listed
import com.jaltanor.android.controller.activity.register.RegisterDriver.pickImage
import com.jaltanor.android.controller.activity.register.RegisterDriver.popupButton
import com.jaltanor.android.controller.activity.register.RegisterDriver.qrImage
import com.jaltanor.android.controller.activity.register.RegisterDriver.tap
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.widget.PopupDialog
import com.jaltanor.android.widget.PopupRegister
import com.jaltanor.android.widget.PopupRegisterEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.server.Application
import stub.server.StubServer
import stub.server.s

/** An applicant follows up an application and hands in the changes asked for. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterStatusActivityTest : BackendTest() {

    @Test
    fun anApplicantFixesWhatTheReviewAskedForAndResubmits() {
        // 700001 starts at status 3, and its popup shows the server's "apply_status_3" text for
        // that id in language "sc".
        val status = lookUp("700001")
        assertTrue(AppDriver.visibleTexts(status).contains(StubServer.store.text("apply_status_3", "sc", "700001")))
        popupButton()

        val personal = AppDriver.next(status, "the personal details")
        assertTrue(personal is RegisterStatusInfoPersonalActivity)
        // The stored e-mail is incomplete. Completing it makes the commit count as a change.
        assertEquals("wangfang@", personal.field(R.id.et_email).text.toString())
        personal.field(R.id.et_email).setText("wangfang@example.com")
        click(personal, R.id.btn_commit)
        // An e-mail change brings up a confirmation popup that shows the new address. It has to be
        // acknowledged before the bank details open.
        AppDriver.waitUntil("the e-mail confirmation") { ShadowDialog.getLatestDialog() is PopupRegisterEmail }
        assertTrue(AppDriver.visibleTexts(personal).contains("wangfang@example.com"))
        popupButton()

        val bank = AppDriver.next(personal, "the bank details")
        assertTrue(bank is RegisterStatusInfoBankActivity)
        bank.field(R.id.et_bank_account).setText("6222020200112233")
        click(bank, R.id.btn_commit)
        // Committing the bank step sends the resubmission. The done popup carries the server's
        // "apply_resubmitted" text for this id.
        AppDriver.waitUntil("the done popup") { AppDriver.visibleTexts(bank).contains(StubServer.store.text("apply_resubmitted", "sc", "700001")) }
        popupButton()
        assertTrue(AppDriver.next(bank, "the login screen") is LoginActivity)

        // After resubmission the status moves from 3 to 4 and both edited values are in info. The
        // mailing-address flag is stored as 1 because the personal screen left the mailing address
        // the same as the residential one.
        val application = StubServer.store.applications.getValue("700001")
        assertEquals(4, application.status)
        assertEquals("wangfang@example.com", application.info.s("client_email"))
        assertEquals("6222020200112233", application.info.s("client_bank_account_number"))
        assertEquals(1, application.info.get("client_address_mail_address_same").asInt)
    }

    @Test
    fun anUnknownApplicationOneUnderReviewAndAnUnchangedFormAreAnsweredWithoutGoingOn() {
        // One status screen handles three lookups in turn: an id and phone that don't match, an
        // application at status 0, and 700001 committed without any change.
        val status = RegisterDriver.openStatus()
        // 700001 with another number is answered as not found, so a lookup succeeds only when the
        // id and the phone match together.
        fillIn(status, "700001", "13900000000")
        AppDriver.waitUntil("the refusal") { ShadowDialog.getLatestDialog() is PopupDialog }
        assertTrue(AppDriver.visibleTexts(status).contains(StubServer.store.text("apply_not_found", "sc")))
        // The refusal is a PopupDialog, so it is closed with its own OK button rather than with
        // popupButton.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()

        fillIn(status, "700002", "13500135000")
        AppDriver.waitUntil("the status popup") { ShadowDialog.getLatestDialog() is PopupRegister }
        assertTrue(AppDriver.visibleTexts(status).contains(StubServer.store.text("apply_status_0", "sc", "700002")))
        popupButton()
        AppDriver.settle()
        // Status 0 shows its popup, but after it is dismissed and the scheduler has settled, no
        // activity has been started.
        assertEquals(null, shadowOf(status).nextStartedActivity)

        fillIn(status, "700001", "13600136000")
        // The latest dialog is still the PopupRegister from 700002. Waiting for a dialog that is
        // showing is what tells the new popup has come.
        AppDriver.waitUntil("the status popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        popupButton()
        val personal = AppDriver.next(status, "the personal details")
        click(personal, R.id.btn_commit)
        // A commit with no edits is answered with "apply_not_modified" and the status stays at 3.
        AppDriver.waitUntil("the not-modified popup") { AppDriver.visibleTexts(personal).contains(StubServer.store.text("apply_not_modified", "sc")) }
        assertEquals(3, StubServer.store.applications.getValue("700001").status)
    }

    @Test
    fun aNewBankCardPictureIsUploadedAfterTheBankDetails() {
        // 700009 needs the bank country and the card copy again, in steps 2 and 3. All three image
        // fields already hold a data URL, so only the bank card gets re-uploaded.
        application("700009", "client_bank_country,client_bank_atmcard_copy", listOf("2", "3")) {
            addProperty("client_bank_country", "2")
            addProperty("client_bank_name", "汇丰银行")
            addProperty("client_bank_rem_code", "HSBCHKHH")
            listOf("client_gov_id_copy", "client_gov_id_copy_back", "client_bank_atmcard_copy").forEach { addProperty(it, "data:image/jpg;base64,AA==") }
        }
        val status = lookUp("700009")
        popupButton()

        val bank = AppDriver.next(status, "the bank details")
        // The country is switched, so province, city and bank name are each picked again from
        // lists for the new country.
        choose(bank.field(R.id.et_bank_country), "中国")
        choose(bank.field(R.id.et_bank_area_province), "北京市")
        choose(bank.field(R.id.et_bank_area_city), "北京市")
        bank.field(R.id.et_bank_branch_address).setText("中关村支行")
        choose(bank.field(R.id.et_bank_name_select), "中国银行")
        bank.field(R.id.et_bank_account).setText("6222020200112233")
        click(bank, R.id.btn_commit)

        // The card copy is among the required fields, so committing the bank details leads on to
        // the document notes and upload instead of finishing.
        val note = AppDriver.next(bank, "the document notes")
        click(note, R.id.btn_commit)
        val doc = AppDriver.next(note, "the document upload")
        // Only the bank card is asked for, so the ID card section stays hidden.
        assertFalse(doc.findViewById<View>(R.id.view_id_card).isShown)
        pickImage(doc, qrImage("card"), R.id.iv_bank_card_front)
        // The upload label appears only after the picked image has been compressed, and the commit
        // before that point would have nothing to send.
        AppDriver.waitUntil("the compressed picture") { doc.findViewById<View>(R.id.tv_bank_card_front_upload).isShown }
        click(doc, R.id.btn_commit)
        AppDriver.waitUntil("the done popup") { AppDriver.visibleTexts(doc).contains(StubServer.store.text("apply_resubmitted", "sc", "700009")) }
        popupButton()
        assertTrue(AppDriver.next(doc, "the login screen") is LoginActivity)

        val info = StubServer.store.applications.getValue("700009").info
        // The stored country "1" and bank "3" are the ids behind the labels that were chosen. The
        // card copy is a new data URL, not the seeded one.
        assertEquals("1", info.s("client_bank_country"))
        assertEquals("3", info.s("client_bank"))
        assertTrue(info.s("client_bank_atmcard_copy")!!.startsWith("data:image/jpg;base64,/9j/"))
    }

    @Test
    fun theUpdateScreenListsTheCitiesOfEachAddressesProvince() {
        // 700010 keeps a separate mailing address (flag 0) in province 3, city 4. Both city fields
        // are required in step 1.
        application("700010", "client_city,client_mail_city", listOf("1")) {
            addProperty("client_address_mail_address_same", 0)
            addProperty("client_mail_country", "1")
            addProperty("client_mail_province", "3")
            addProperty("client_mail_city", "4")
            addProperty("client_mail_address", "深圳市南山区1号")
        }
        val status = lookUp("700010")
        popupButton()

        val personal = AppDriver.next(status, "the personal details")
        // Each city picker lists only the cities of its own address's province: the residential
        // one from the copied 700001 data and the mailing one from province 3.
        assertEquals(listOf("北京市"), listed(personal.field(R.id.et_residential_area_city)))
        assertEquals(listOf("广州市", "深圳市"), listed(personal.field(R.id.et_mail_area_city)))
    }

    /** A copy of 700001 (tel +86 13600136000) waiting for changes to [required], in the steps [steps]. */
    private fun application(id: String, required: String, steps: List<String>, edit: JsonObject.() -> Unit) {
        // A deep copy lets edits leave 700001 untouched. The government id number ends with the id
        // minus its first character, so "700009" gives "110105199205200009" and each copy has its
        // own number.
        val info = StubServer.store.applications.getValue("700001").info.deepCopy().apply {
            addProperty("client_gov_id_number", "1101051992052" + id.drop(1))
            edit()
        }
        // Status 3 is the state that asks for changes. requiredFields is a comma-separated list of
        // info keys, and stepList gives the steps the update screens go through.
        StubServer.store.applications[id] = Application(id, info, 3, System.currentTimeMillis()).apply {
            requiredFields = required
            stepList = steps
        }
    }

    /** The status screen from the login screen, after looking up [id] with +86 13600136000: its popup shows. */
    private fun lookUp(id: String): Activity = RegisterDriver.openStatus().also {
        fillIn(it, id, "13600136000")
        // Waiting on the popup type makes sure the returned screen already answered the lookup.
        AppDriver.waitUntil("the status popup") { ShadowDialog.getLatestDialog() is PopupRegister }
    }

    /** Fills in the application id, picks +86 and the number, and sends them. */
    private fun fillIn(status: Activity, id: String, tel: String) {
        status.field(R.id.et_id).setText(id)
        // Tapping the code field opens an AlertDialog list. Clicking item 0 chooses the first
        // code, which the helpers rely on being +86.
        tap(status.field(R.id.et_tel_code))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        status.field(R.id.et_tel).setText(tel)
        click(status, R.id.btn_commit)
    }
}
