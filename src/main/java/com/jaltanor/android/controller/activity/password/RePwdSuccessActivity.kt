/*
 * Confirms a finished password reset and leaves automatically after five seconds. A countdown
 * timer ticks once a second, writes the seconds left into the back-home text and calls
 * onBackPressed when it finishes. Tapping the text cancels the timer first, and onDestroy cancels
 * it too, so onFinish cannot fire a second back press.
 */
package com.jaltanor.android.controller.activity.password

import android.os.Bundle
import android.os.CountDownTimer

import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger

import kotlinx.android.synthetic.main.activity_repwd_success.*

class RePwdSuccessActivity : BaseActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_repwd_success
    }

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(true, true)

        tv_back_home.clickWithTrigger {
            // Cancels first so the timer's onFinish cannot call onBackPressed a second time.
            countDownTimer.cancel()
            onBackPressed()
        }

        countDownTimer.start()
    }

    // Shows whole seconds rounded up: 4999 ms left gives 4999 / 1000 + 1 = 5, and 999 ms gives 0 +
    // 1 = 1, so the text counts 5 down to 1 instead of 4 down to 0.
    private val countDownTimer: CountDownTimer = object : CountDownTimer(5000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            tv_back_home?.let {
                it.text = String.format(
                    getString(R.string.txt_reset_password_success),
                    (millisUntilFinished / 1000) + 1
                )
            }
        }

        override fun onFinish() {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }
}
