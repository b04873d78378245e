/*
 * Shows the app's popup dialogs: error and notice popups, a guest-only notice, a maintenance
 * notice and an alert for WebView SSL errors, and keeps message key constants. The public
 * errorDialog overloads turn icon codes, message lists or alias parameters into a string and a
 * drawable, then pass them to the private errorDialog that builds and shows a PopupDialog. A
 * status code of 99 sends any error call to maintenanceDialog instead. maintenanceDialog shares
 * state through maintenanceDialog, so each call dismisses the one shown before.
 */
package com.jaltanor.android.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.R
import com.jaltanor.android.widget.PopupDialog
import org.greenrobot.eventbus.EventBus

object DialogUtils {


    /**
     * Holds the last maintenance popup so the next maintenanceDialog call can dismiss it before
     * showing a new one.
     */
    var maintenanceDialog: PopupDialog? = null

    fun errorDialog(
        context: Context,
        statusCode: Int?,
        iconId: Int?,
        contentList: ArrayList<String>?,
        btnStr: String? = null,
        onCommitListener: View.OnClickListener? = null,
        onCloseListener: View.OnClickListener? = null,
        isShowCommitBtn: Boolean = true,
        isShowCloseBtn: Boolean = false,
        autoCountDown: Boolean = false,
        countDownTime: Long = 5000
    ) {
        // Maps the caller's icon code to a drawable, e.g. 2 gives ic_alert; null or any other
        // number gives 0.
        val image = when (iconId) {
            1 -> R.drawable.ic_yes
            2 -> R.drawable.ic_alert
            3 -> R.drawable.ic_no
            4 -> R.drawable.ic_clock
            else -> 0
        }
        // Null is treated as an empty list, and lines are joined with newlines, so ["A", "B"]
        // becomes "A\nB" while [""] becomes "" and takes the branch below.
        val content = TextUtils.join("\n", contentList ?: emptyList<String>())
        if (content.isEmpty()) {
            // Nothing to show: report it as an API failure instead
            EventBus.getDefault().post("onApiFailure")
            return
        }
        // Calls the private overload by position, so the joined text and the mapped drawable
        // arrive as its content and image.
        errorDialog(
            context,
            statusCode,
            content,
            image,
            btnStr,
            onCommitListener,
            onCloseListener,
            isShowCommitBtn,
            isShowCloseBtn,
            autoCountDown,
            countDownTime
        )
    }

    /**
     * The same dialog under the names some screens use. listener, onConfirm, onClick,
     * onClickListener and primaryOnClick run on the commit button, secondOnClick on the close
     * button; primaryEnabled and secondEnabled (or canCls) show those buttons, showOnlyCloseBtn
     * shows only the close button, which then runs the commit listener. disAppearWhenOK closes
     * the dialog by itself after disAppearSecond ms. shouldFinish (isFinish) also finishes the
     * screen when the commit button is pressed. The dialog looks and cancels the same whatever
     * cancelable, noBg, isBorderHide and force say.
     */
    fun errorDialog(
        context: Context,
        status: Int?,
        icon: Int?,
        message: ArrayList<String>?,
        btnStr: String? = null,
        onCommitListener: View.OnClickListener? = null,
        onCloseListener: View.OnClickListener? = null,
        isShowCommitBtn: Boolean = true,
        isShowCloseBtn: Boolean = false,
        listener: View.OnClickListener? = null,
        onConfirm: View.OnClickListener? = null,
        onClick: View.OnClickListener? = null,
        onClickListener: View.OnClickListener? = null,
        primaryOnClick: View.OnClickListener? = null,
        secondOnClick: View.OnClickListener? = null,
        primaryEnabled: Boolean = isShowCommitBtn,
        secondEnabled: Boolean = isShowCloseBtn,
        canCls: Boolean = secondEnabled,
        showOnlyCloseBtn: Boolean = false,
        disAppearWhenOK: Boolean = false,
        disAppearSecond: Long = 5000,
        shouldFinish: Boolean = false,
        isFinish: Boolean = shouldFinish,
        cancelable: Boolean = true,
        noBg: Boolean = false,
        isBorderHide: Boolean = false,
        force: Boolean = false
    ) {
        // The first non-null listener in this order wins, so if both listener and onClick are set,
        // only listener runs.
        val onCommit = onCommitListener ?: listener ?: onConfirm ?: onClick ?: onClickListener ?: primaryOnClick
        // With isFinish the listener is wrapped to run onCommit, if any, and then finish the
        // screen, but only when context is an Activity.
        val commit = if (!isFinish) onCommit else View.OnClickListener {
            onCommit?.onClick(it)
            (context as? Activity)?.finish()
        }
        // With showOnlyCloseBtn the commit button is hidden and the commit listener moves to the
        // close button, but only when neither onCloseListener nor secondOnClick is set, since
        // those take priority. The icon goes to the first overload, so it is an icon code from 1
        // to 4.
        errorDialog(
            context, status, icon, message, btnStr,
            if (showOnlyCloseBtn) null else commit,
            onCloseListener ?: secondOnClick ?: if (showOnlyCloseBtn) commit else null,
            primaryEnabled && !showOnlyCloseBtn,
            canCls || showOnlyCloseBtn,
            disAppearWhenOK,
            disAppearSecond
        )
    }

    /**
     * Shows a single message with only the commit button; status 0 never triggers the maintenance
     * path, and serverError picks ic_no, otherwise ic_alert.
     */
    fun errorDialog(
        context: Context,
        content: String,
        serverError: Boolean = true
    ) {
        errorDialog(context, 0, content, if (serverError) R.drawable.ic_no else R.drawable.ic_alert)
    }

    private fun errorDialog(
        context: Context,
        statusCode: Int?,
        content: String,
        image: Int,
        btnStr: String? = null,
        onCommitListener: View.OnClickListener? = null,
        onCloseListener: View.OnClickListener? = null,
        isShowCommitBtn: Boolean = true,
        isShowCloseBtn: Boolean = false,
        autoCountDown: Boolean = false,
        countDownTime: Long = 5000
    ) {
        // Status 99 ignores the content, icon and listeners given and shows the maintenance popup
        // instead.
        if (null != statusCode && statusCode == 99) {
            maintenanceDialog(context)
            return
        }
        val errorDialog = PopupDialog(context)
        errorDialog.setContent(content)
        errorDialog.setImageRes(image)
        // A null or empty btnStr falls back to the confirm2 string.
        val buttonText = if (btnStr.isNullOrEmpty()) context.resources.getString(R.string.confirm2) else btnStr
        errorDialog.setBtn_txt(buttonText)
        errorDialog.setShowCommitBtn(isShowCommitBtn)
        errorDialog.setShowCloseBtn(isShowCloseBtn)
        // With both buttons showing, the popup is made non-cancelable, so the user must press one
        // of them; otherwise cancelable stays as PopupDialog sets it.
        if (isShowCommitBtn && isShowCloseBtn) errorDialog.setCancelable(false)
        errorDialog.setAutoCountDown(autoCountDown)
        errorDialog.setCountDownTime(countDownTime)
        // Either listener may be null here.
        errorDialog.setOnCommitClickListener(onCommitListener)
        errorDialog.setOnCloseClickListener(onCloseListener)
        errorDialog.show()
    }

    /**
     * Shows the member-only notice with just the close button and no listener attached.
     */
    fun guestDialog(
        context: Context,
    ) {
        val popupDialog = PopupDialog(context)
        popupDialog.setImageRes(R.drawable.ic_alert)
        popupDialog.setContent(context.getString(R.string.txt_need_plotio_member))
        popupDialog.setShowCommitBtn(false)
        popupDialog.setShowCloseBtn(true)
        popupDialog.show()
    }

    fun maintenanceDialog(
        context: Context,
    ) {
        // Dismisses any popup from an earlier call, so the code here tracks at most one
        // maintenance popup.
        maintenanceDialog?.dismiss()
        maintenanceDialog = PopupDialog(context).apply {
            setContent(context.getString(R.string.txt_maintenance_content))
        }
        // No buttons and non-cancelable, so within this object only the next maintenanceDialog
        // call dismisses it.
        maintenanceDialog?.apply {
            setImageRes(R.drawable.ic_alert)
            setShowCommitBtn(false)
            setShowCloseBtn(false)
            setCancelable(false)
            setHtmlContent(true)
            show()
        }
    }

    fun webViewSSLErrorHandler(context: Context, handler: SslErrorHandler?) {
        // The SSL error is cancelled before the dialog appears, so the load is refused whatever
        // the user presses; a null handler only shows the message.
        handler?.cancel()
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.txt_ssl_error))
            .setPositiveButton(context.getString(R.string.confirm2)) { dialog: DialogInterface?, _ ->
                dialog?.dismiss()
            }
            .setOnKeyListener { dialog: DialogInterface?, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is handled on key release only and consumed; every other key event
                    // returns false and keeps its default handling.
                    dialog?.dismiss()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            .create()
            .show()
    }

    /**
     * Each key's value is its object name, a dot and the constant name, e.g.
     * "msg_client.please_contact_cs".
     */
    object msg_client {
        const val wrong_password_alert = "msg_client.wrong_password_alert"
        const val no_info_update = "msg_client.no_info_update"
        const val client_id_blank_only = "msg_client.client_id_blank_only"
        const val please_contact_cs = "msg_client.please_contact_cs"
        const val please_confirm_usdt_info = "msg_client.please_confirm_usdt_info"
    }

    /**
     * Withdrawal keys follow the same pattern.
     */
    object msg_withdrawal {
        const val bank_info_is_not_complete = "msg_withdrawal.bank_info_is_not_complete"
        const val bank_information_update_in_progress_withdrawal = "msg_withdrawal.bank_information_update_in_progress_withdrawal"
        const val time_out = "msg_withdrawal.time_out"
        const val bank_info_edit_is_pending = "msg_withdrawal.bank_info_edit_is_pending"
        const val usdt_info_is_not_complete = "msg_withdrawal.usdt_info_is_not_complete"
    }

    /**
     * The single apply key also follows that pattern.
     */
    object msg_apply {
        const val info_not_yet_been_modified = "msg_apply.info_not_yet_been_modified"
    }
}
