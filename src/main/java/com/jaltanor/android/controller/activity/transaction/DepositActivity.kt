package com.jaltanor.android.controller.activity.transaction

import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.fragment.DepositFragment

/**
 * 充币
 */
class DepositActivity : BaseActivity(){

    /**
     * One fragment instance is created per activity and supplies the deposit content when the screen is first created.
     */
    private val fragment = DepositFragment()

    override fun getLayoutResId() = R.layout.activity_deposit

    override fun initContent(savedInstanceState: Bundle?) {
        val title = getString(R.string.bottommenu_text_ck)
        setAppTitle(title)
        initNavBarStatus(true,true,true)

        // The fragment is placed into fragment_content. This screen only sets up the title and
        // navigation bar around it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_content, fragment).show(fragment).commit()
        }

    }
}
