/*
 * Launches TACActivity directly, with an int TAG in the "intent_data" bundle, once the signed-in
 * app has downloaded the apps config from the stub server. It then checks what each TAG puts into
 * the WebView: TAG 1 loads the config's security HTML as data, and TAG 3 loads the privacy-policy
 * page by URL for the sc language.
 */
package com.jaltanor.android.controller.activity.information

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.AppsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** TACActivity (nothing in the app starts it): the chosen terms from the apps config. */
class TACActivityTest : BackendTest() {

    private fun terms(tag: Int): TACActivity = AppDriver.launch(TACActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TACActivity::class.java).putExtra("intent_data", Bundle().apply { putInt("TAG", tag) }))

    @Test
    fun theTermsShowTheTextOfTheConfigTheServerLastSent() {
        // The property is added to the stub store before sign-in, so the config the app downloads
        // already carries the new text.
        StubServer.store.appsConfig.addProperty("securityInformation_sc", "<p>新的保安资讯</p>")
        AppDriver.startSignedIn()
        // The terms are opened only after AppsConfig holds the server's text, since TAG 1 reads it
        // from there.
        AppDriver.waitUntil("the server's config") { AppsConfig.get()?.securityInformation_sc == "<p>新的保安资讯</p>" }

        val security = terms(1)
        assertTrue(AppDriver.visibleTexts(security).contains("保安资讯"))
        assertEquals("<p>新的保安资讯</p>", shadowOf(security.findViewById<WebView>(R.id.view_webview_1)).lastLoadDataWithBaseURL.data)
        val privacy = terms(3)
        assertTrue(AppDriver.visibleTexts(privacy).contains("隐私政策"))
        assertEquals("https://localhost:8443/site/privacy_policy/sc", shadowOf(privacy.findViewById<WebView>(R.id.view_webview_1)).lastLoadedUrl)
    }
}
