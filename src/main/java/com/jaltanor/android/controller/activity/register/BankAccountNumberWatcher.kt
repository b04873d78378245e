/*
 * Two TextWatchers copy an EditText's text into the shared registration state after each edit.
 * Each tags its field "isChanged", switches it to the focused background and writes the full text
 * as the bank account number. One writes to App.Information.registrationModel, the other to
 * registrationApplyModel.client_info, and the safe calls skip the write while that model is null.
 */
package com.jaltanor.android.controller.activity.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.jaltanor.android.App
import com.jaltanor.android.R

class BankAccountNumberWatcher(private val editText: EditText) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    //empty implementation
  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    //empty implementation
  }

  override fun afterTextChanged(s: Editable?) {
    editText.tag = "isChanged"
    editText.setBackgroundResource(R.drawable.edit_account_focused)
    // A null Editable would be stored as the string "null", since Kotlin's toString on a null
    // receiver returns that text.
    App.Information.registrationModel?.client_bank_account_number = s.toString()
  }
}

class BankAccountTextWatcher(private val editText: EditText): TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        editText.tag = "isChanged"
        editText.setBackgroundResource(R.drawable.edit_account_focused)
        App.Information.registrationApplyModel?.client_info?.client_bank_account_number = s.toString()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
