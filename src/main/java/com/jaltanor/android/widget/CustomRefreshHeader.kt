package com.jaltanor.android.widget

import android.content.Context

import com.scwang.smart.refresh.header.ClassicsHeader

/**
 * The pull-to-refresh header of every list: the library's classic arrow, text and update time.
 */
class CustomRefreshHeader(context: Context) : ClassicsHeader(context)
