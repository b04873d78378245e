/*
 * After every edit, gives the mail address field the focused background and copies its text into
 * the shared registration model's client mail address; unlike the sibling watchers it leaves the
 * field's tag untouched.
 */
package com.jaltanor.android.controller.activity.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.jaltanor.android.App
import com.jaltanor.android.R

class MailAddressWatcher(private val editText: EditText):TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        editText.setBackgroundResource(R.drawable.edit_account_focused)
        App.Information.registrationApplyModel?.client_info?.client_mail_address = s.toString()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
