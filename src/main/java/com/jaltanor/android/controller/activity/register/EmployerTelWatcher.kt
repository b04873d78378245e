/*
 * Saves the employer telephone text into the shared registration model, and marks the edit field
 * as changed with the focused background after every edit.
 */
package com.jaltanor.android.controller.activity.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.jaltanor.android.App
import com.jaltanor.android.R

class EmployerTelWatcher(private val editText:EditText):TextWatcher{
    override fun afterTextChanged(s: Editable?) {
        editText.tag = "isChanged"
        editText.setBackgroundResource(R.drawable.edit_account_focused)
        // The text is stored exactly as typed, with no format check, and is replaced on every
        // edit.
        App.Information.registrationModel?.client_employer_tel = s.toString()
    }

    override fun beforeTextChanged(S: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(S: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
