/*
 * Fills a read-only screen with the device brand (upper-cased), model and OS release, plus this
 * app's version name from its own package info; all values are read once when the screen is set
 * up.
 */
package com.jaltanor.android.controller.activity.information

import android.os.Build
import android.os.Bundle

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity

import java.util.Locale

import kotlinx.android.synthetic.main.activity_device_information.*

class DeviceInformationActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_device_information
    }

    override fun initContent(savedInstanceState: Bundle?) {

        initNavBarStatus(true, true, true)
        setAppTitle(resources.getString(R.string.txt_version))

        // `Locale.ROOT` keeps upper-casing the same whatever the device locale is; under a Turkish
        // locale, "i" would otherwise change differently.
        tv_brand.text = Build.BRAND.uppercase(Locale.ROOT)
        tv_model.text = Build.MODEL
        tv_os_version.text = Build.VERSION.RELEASE
        tv_app_version.text = packageManager.getPackageInfo(packageName, 0).versionName
    }
}
