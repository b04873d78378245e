/*
 * Shows the trading tab by inflating `fragment_trading` without attaching it to the container; it
 * has no other logic.
 */
package com.jaltanor.android.ui.trading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import base.BaseFragment
import com.jaltanor.android.R

class TradingFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_trading, container, false) as LinearLayout
}
