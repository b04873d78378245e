/*
 * Opens the QR screen through RegisterDriver, which grants the camera permission first, and
 * answers its image chooser with generated PNG files. A code the server accepts leads to
 * RegisterCountryActivity, carrying the broker id and the token in its "intent_data" bundle. A
 * blank picture and a refused token both show the same qr_invalid popup and start nothing. After
 * the user presses OK, another picture can be picked.
 */
package com.jaltanor.android.controller.activity.register

import android.view.View
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.register.RegisterDriver.pickImage
import com.jaltanor.android.controller.activity.register.RegisterDriver.qrImage
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.widget.PopupDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

/** The sign-up starts from a registration QR code picked from the gallery. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterActivityTest : BackendTest() {

    @Test
    fun aQrCodeFromTheGalleryOpensTheNationalityStepWithTheBrokerAndToken() {
        val scan = RegisterDriver.openRegister()

        pickImage(scan, qrImage("JALTANOR-REG-8001"))

        val country = AppDriver.next(scan)
        assertTrue(country is RegisterCountryActivity)
        // The nationality step receives its data only through this bundle, so a missing bundle
        // fails the test at once.
        val extras = country.intent.getBundleExtra("intent_data")!!
        assertEquals("8001", extras.getString("client_broker_id"))
        // The token is passed on exactly as it was read from the code.
        assertEquals("JALTANOR-REG-8001", extras.getString("client_apply_referral_token"))
    }

    @Test
    fun anUnreadableImageOrARefusedTokenShowsTheErrorAndTheUserCanTryAgain() {
        val scan = RegisterDriver.openRegister()
        val refused = StubServer.store.text("qr_invalid", "sc")

        // A null text gives an all-white picture with no code to read.
        pickImage(scan, qrImage(null))
        AppDriver.waitUntil("the refusal") { ShadowDialog.getLatestDialog().let { it is PopupDialog && it.isShowing } }
        assertTrue(AppDriver.visibleTexts(scan).contains(refused))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()

        // The image is readable, but the stub server refuses this token, and the result is the
        // same popup as an unreadable picture.
        pickImage(scan, qrImage("JALTANOR-REG-9999"))
        AppDriver.waitUntil("the second refusal") { ShadowDialog.getLatestDialog().let { it is PopupDialog && it.isShowing } }
        assertTrue(AppDriver.visibleTexts(scan).contains(refused))
        assertEquals(null, shadowOf(scan).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()

        // After two refusals, an accepted token still opens the nationality step, showing that the
        // screen recovers.
        pickImage(scan, qrImage("JALTANOR-REG-0000"))
        assertTrue(AppDriver.next(scan) is RegisterCountryActivity)
    }
}
