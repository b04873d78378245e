package com.jaltanor.android.widget

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The vertical list layout of the app's RecyclerViews.
 */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context)
