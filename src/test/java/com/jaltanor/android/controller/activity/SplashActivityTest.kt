package com.jaltanor.android.controller.activity

import android.view.View
import android.widget.Button
import com.jaltanor.android.R
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.BackendTest
import com.jaltanor.android.utils.UserDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashActivityTest : BackendTest() {

    @Test
    fun firstRunAsksForTheLanguageThenShowsTheLoginScreen() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        AppDriver.finishSplashVideo(splash)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.layout_lang).visibility)

        splash.findViewById<Button>(R.id.btn_sc).performClick()

        val login = AppDriver.next(splash)
        assertTrue(login is LoginActivity)
        assertEquals("sc", UserDataUtils.model().lang)
        assertTrue(AppDriver.visibleTexts(login).contains(login.getString(R.string.lbl_guest_mode)))
    }
}
