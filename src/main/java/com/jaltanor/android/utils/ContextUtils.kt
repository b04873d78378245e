/*
 * Builds a wrapped Context whose locale follows the language saved in the user data: traditional
 * Chinese for tc, simplified Chinese for anything else. It also sets the process default
 * LocaleList, which changes the locale for the whole process, not only for the context it returns.
 */
package com.jaltanor.android.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList

import java.util.Locale

/**
 * ContextUtils
 *
 * 目前只处理语言
 */
class ContextUtils(base: Context) : ContextWrapper(base) {
    companion object {
        private const val DefaultLang = "zh"
        private const val Lang_SC = "CN"
        private const val Lang_TC = "TW"

        fun updateLocale(context: Context): ContextWrapper {
            val resources: Resources
            val configuration: Configuration
            val localeList: LocaleList

            // Example: a stored lang of tc gives zh-TW; sc, an empty string or any other value
            // gives zh-CN.
            val locale = when (UserDataUtils.model(context).lang) {
                Consts.tc -> {
                    Locale(DefaultLang, Lang_TC)
                }
                else -> {
                    Locale(DefaultLang, Lang_SC)
                }
            }
            var context: Context = context
            resources = context.resources
            configuration = resources.configuration
            localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
            // On N_MR1 and later a new configured context is created and wrapped; on older
            // versions the existing Resources are updated in place and the original context is
            // wrapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                context = context.createConfigurationContext(configuration)
            } else {
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
            return ContextUtils(context)
        }

    }
}
