/*
 * Lets the user choose between two language codes, "sc" and "tc", and then restarts the app under
 * the chosen one. initContent marks the current code by selecting one of two cells. Each cell's
 * click logs an analytics event and calls change. After confirmation, change saves the code,
 * refreshes the push registration, clears the socket symbol status and replaces the task with a
 * fresh MainActivity.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.MainActivity
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.SocketUtils
import com.jaltanor.android.utils.UserDataUtils
import com.jaltanor.android.utils.push.PushUtils
import kotlinx.android.synthetic.main.activity_language.*

class LanguageActivity : BaseActivity() {
    override fun getLayoutResId(): Int? = R.layout.activity_language

    override fun initContent(savedInstanceState: Bundle?) {
        setAppTitle(resources.getString(R.string.setting_text_yy))
        initNavBarStatus(true, true, true)

        // Any stored code other than "tc", including an unset one, selects the first cell.
        if (UserDataUtils.model().lang == "tc"){
            btn_cell_1.isSelected = false
            btn_cell_2.isSelected = true
        }else{
            btn_cell_1.isSelected = true
            btn_cell_2.isSelected = false
        }


        btn_cell_1.clickWithTrigger {
            // The event name depends on guest status; for example, a guest tapping the first cell
            // logs "sc_click_visitor".
            AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "sc_click_visitor" else "sc_click_member")
            change("sc")
        }

        btn_cell_2.clickWithTrigger {
            AnalyticsUtils.onEvent(if (UserDataUtils.isGuest()) "tc_click_visitor" else "tc_click_member")
            change("tc")
        }
    }


    // This runs even when lang already matches the stored code. Nothing is saved unless the
    // positive button is pressed, and the neutral button only dismisses the dialog.
    private fun change(lang: String){
        AlertDialog.Builder(this)
            .setMessage(if (lang == "sc") "简体中文" else "繁體中文")
            .setPositiveButton(getString(R.string.confirm2)) { _, _ ->
                val model = UserDataUtils.model()
                model.lang = lang
                UserDataUtils.commit(model)

                PushUtils.updateDeviceId(this@LanguageActivity, model.client_id)
                SocketUtils.setSymbolStatus(null)
                startNewActivity(MainActivity::class.java)
                // This clears every activity in the task, so screens built under the old language
                // do not stay behind the new MainActivity.
                finishAffinity()
            }
            .setNeutralButton(getString(R.string.cancel)) { _, _ -> }
            .create().show()
    }
}
