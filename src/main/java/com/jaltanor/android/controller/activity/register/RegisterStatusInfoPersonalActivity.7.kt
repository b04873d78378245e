package com.jaltanor.android.controller.activity.register

import android.widget.ScrollView
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.utils.LogUtils
import kotlin.jvm.internal.Ref

class RegisterStatusInfoPersonalActivity : BaseActivity() {

    // Back press is ignored on this screen.
    override fun onBackPressed() { }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        // T is erased, so this cast never fails and the original throwable propagates unwrapped;
        // the RuntimeException return type only lets callers write throw rethrow(e).
        throw thrown as T
    }

    // Scrolls the form to the top of the first field with an error, if one was recorded.
    private fun scrollToFirstError(firstViewTop: Ref.ObjectRef<Int?>, activity: RegisterStatusInfoPersonalActivity) {
        // Read once so the null check and toInt see the same value.
        val element = firstViewTop.element
        if (element != null) {
            val top = element.toInt()
            LogUtils.println("smoothScrollTo $top")
            val root = activity.findViewById<ScrollView>(R.id.scrollView)
            root?.smoothScrollTo(0, top)
        }
    }
}
