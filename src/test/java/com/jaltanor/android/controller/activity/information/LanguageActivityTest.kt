/*
 * Switches the app to Traditional Chinese from Mine → 设置 → 语言 and checks the restart. The language
 * screen closes, a new main screen starts with the zh-TW locale, and the Mine menu's titles come
 * back in Traditional characters.
 */
package com.jaltanor.android.controller.activity.information

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.MainActivity
import com.jaltanor.android.support.AppDriver
import com.jaltanor.android.support.AppDriver.tap
import com.jaltanor.android.support.BackendTest
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mine → 设置 → 语言: the app restarts in the chosen language. */
class LanguageActivityTest : BackendTest() {

    @Test
    fun choosingTraditionalChineseRestartsTheAppInIt() {
        val main = AppDriver.startSignedIn()
        val settings = Mine.screen(main, "设置")
        tap(Mine.rowTitled(settings.findViewById(R.id.recyclerView), "语言").findViewById(R.id.view_title))
        val language = AppDriver.next(settings, "the languages")
        // btn_cell_1 starts out selected, marking the current language as the first option.
        assertTrue(language.findViewById<View>(R.id.btn_cell_1).isSelected)
        tap(language.findViewById(R.id.btn_cell_2))
        val confirm = AppDriver.dialog() as AlertDialog
        assertEquals("繁體中文", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The pause lets the restart triggered by the positive button run before the finishing
        // state and the next screen are checked.
        AppDriver.pass(100)

        assertTrue(language.isFinishing)
        val restarted = AppDriver.next(language, "the main screen")
        assertTrue(restarted is MainActivity)
        assertEquals(Locale("zh", "TW"), restarted.resources.configuration.locales[0])
        assertEquals(listOf("資金管理", "個人資料", "設定", "常見問題", "關於我們", "登出"), Mine.rows(Mine.open(restarted)))
    }
}
