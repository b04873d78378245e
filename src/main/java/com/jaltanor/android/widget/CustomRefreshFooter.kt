package com.jaltanor.android.widget

import android.content.Context

import com.scwang.smart.refresh.footer.ClassicsFooter

/**
 * The load-more footer of every list: the library's classic arrow and text.
 */
class CustomRefreshFooter(context: Context) : ClassicsFooter(context)
