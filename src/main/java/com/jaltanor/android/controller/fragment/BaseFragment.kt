package com.jaltanor.android.controller.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import org.greenrobot.eventbus.EventBus

/**
 * 基础Fragment
 */
abstract class BaseFragment : Fragment() {

    /** The hosting activity, set when the fragment is attached. */
    lateinit var mContext: Context

    @JvmName("getMContextFn")
    fun getMContext(): Context = mContext

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /** Sets up the views; subclasses call it once their view is created. */
    abstract fun initView()

    override fun onStart() {
        super.onStart()
        // As in BaseActivity: events are received while the fragment is started. EventBus throws
        // for a subscriber without @Subscribe methods or one registered twice; the catch keeps
        // onStart from failing.
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
    }

    /** Starts cls with the bundle under "intent_data", as BaseActivity.startNewActivity does. */
    fun startNewActivity(cls: Class<out AppCompatActivity?>, bundle: Bundle? = null) {
        startActivity(Intent().apply {
            setClass(mContext, cls)
            putExtra("intent_data", bundle)
        })
    }

    /** Hides the soft keyboard of the focused view. */
    protected fun hideKeyboard() {
        val focus = activity?.currentFocus ?: return
        val inputManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(focus.windowToken, 0)
    }
}
