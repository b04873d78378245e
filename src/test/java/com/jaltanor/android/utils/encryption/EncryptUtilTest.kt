/*
 * Checks the app's encryption helpers and the user data store under Robolectric, without the stub
 * server. A request body is encrypted and then decrypted back, bad data decrypts to null, stored
 * user data survives a cleared cache, and the private passcode generator is called by reflection.
 */
package com.jaltanor.android.utils.encryption

import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.api.APIUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class EncryptUtilTest {

    @Test
    fun aRequestBodyDecryptsBackToItsModel() {
        // postData encrypts the model; its data is then handed back as if it were a server reply.
        val body = APIUtils.postData(JsonModel.ReqLogin(client_id = "800001", client_password = "Test1234"))
        val reply = Response.success(JsonModel.ResponseData(status = 0, data = body.data))

        val model = EncryptUtil.responseDecrypt(reply, JsonModel.ReqLogin::class.java)

        assertEquals("800001", model?.client_id)
        assertEquals("Test1234", model?.client_password)
    }

    @Test
    fun undecryptableOrMissingDataGivesNull() {
        // The first data is not ciphertext, and the second is null with a nonzero status; both
        // give null.
        assertNull(EncryptUtil.responseDecrypt(Response.success(JsonModel.ResponseData(status = 0, data = "bm90IGNpcGhlcg==")), JsonModel.ResLogin::class.java))
        assertNull(EncryptUtil.responseDecrypt(Response.success(JsonModel.ResponseData(status = 1, data = null)), JsonModel.ResLogin::class.java))
    }

    @Test
    fun storedUserDataIsReadBackAfterARestart() {
        AppDriver.storeUserData { client_id = "800001"; lang = "tc" }
        // Clearing the cache makes model() read the stored data again, as a restart would.
        AppDriver.forgetUserData()

        assertEquals("800001", UserDataUtils.model().client_id)
        assertEquals("tc", UserDataUtils.model().lang)
        // This class does not extend BackendTest, so it clears the cache itself for later tests.
        AppDriver.forgetUserData()
    }

    @Test
    fun passcodesFollowRfc6238() {
        // RFC 6238 appendix B, SHA-1, 8 digits, T = 59 s (step 1) and T = 1111111109 s (step 37037036).
        val atStep = TOTPGenerator::class.java.getDeclaredMethod("generate", String::class.java, Int::class.java, Long::class.java)
            .apply { isAccessible = true }
        assertEquals("94287082", atStep.invoke(TOTPGenerator, "12345678901234567890", 8, 1L))
        // The leading zero shows that the code is padded to the full 8 digits.
        assertEquals("07081804", atStep.invoke(TOTPGenerator, "12345678901234567890", 8, 37037036L))
    }
}
