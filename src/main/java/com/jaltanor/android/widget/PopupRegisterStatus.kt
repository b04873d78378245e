/*
 * Shows a registration application's status in a dialog that back presses cannot close, built from
 * a nullable `JsonModel.ApplyStatus` when `onCreate` calls `initContent`. Timestamps are parsed
 * from server text and reformatted for display. `client_apply_status` decides which rows, texts
 * and buttons stay visible. Status 3 also stores the model in the shared
 * `App.Information.registrationApplyModel`, and the completion button later reads that shared
 * model to pick the next screen. Any unknown or missing status closes the dialog straight away.
 */
package com.jaltanor.android.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.register.RegisterStatusInfoBankActivity
import com.jaltanor.android.controller.activity.register.RegisterStatusInfoPersonalActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.model.JsonModel
import java.text.SimpleDateFormat

/**
 * With a null model the status is null, so the `when` takes the `else` branch and the dialog
 * closes.
 */
class PopupRegisterStatus(context: Context, private val model: JsonModel.ApplyStatus?) : Dialog(context, R.style.DialogTheme) {

    /**
     * This is the constructor context, kept for string lookups and for starting activities from
     * the button handler.
     */
    private var mContext: Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initContent()
    }

    /**
     * Each call inflates a fresh layout and replaces the content, so the visibility changes below
     * always start from the layout's defaults.
     */
    fun initContent() {
        val view = layoutInflater.inflate(R.layout.popup_register_status, null)
        setContentView(view)

        val ivClose = view.findViewById<ImageView>(R.id.iv_close)
        val tvApplicant = view.findViewById<TextView>(R.id.tv_applicant)
        val tvApplyResultTime = view.findViewById<TextView>(R.id.tv_apply_result_time)
        val tvApplyResultDate = view.findViewById<TextView>(R.id.tv_apply_result_date)
        val tvStatus = view.findViewById<TextView>(R.id.tv_status)
        val tvContent3 = view.findViewById<TextView>(R.id.tv_content_3)
        val tvContent4 = view.findViewById<TextView>(R.id.tv_content_4)
        val tvContent5 = view.findViewById<TextView>(R.id.tv_content_5)
        val viewProgressLine2 = view.findViewById<RelativeLayout>(R.id.view_progress_line_2)
        val ivLine3 = view.findViewById<ImageView>(R.id.iv_line_3)
        val btnComplete = view.findViewById<Button>(R.id.btn_complete)

        // Besides the completion button, this close icon is the only way out of the dialog.
        ivClose?.clickWithTrigger { dismiss() }


        btnComplete?.clickWithTrigger {

            // A null model, a null list or an empty list gives null.
            val first = App.Information.registrationApplyModel?.step_list?.firstOrNull()
            // Only a first step of exactly "1" opens the personal-info screen. Any other value,
            // including null, opens the bank screen; for example a step list of ["2","1"] goes to
            // the bank screen.
            if (first == "1") {
                mContext?.startActivity(Intent(mContext, RegisterStatusInfoPersonalActivity::class.java))
            } else {
                mContext?.startActivity(Intent(mContext, RegisterStatusInfoBankActivity::class.java))

            }
            // The dialog closes after the next screen is launched, on either branch.
            dismiss()
        }

        // Both formatters are created on each call and use the device's default locale and time
        // zone.
        val serverFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val displayFormat = SimpleDateFormat("yyyy年M月dd日 HH:mm")

        // A null or empty timestamp becomes a null date and shows as blank text. Non-empty text
        // must match `serverFormat`, or `parse` throws `ParseException`.
        val applyDate = if (model?.client_apply_datetime.isNullOrEmpty()) {
            null } else {
            serverFormat.parse(model?.client_apply_datetime) }
        val resultDate = if (model?.client_apply_result_datetime.isNullOrEmpty()) {
            null } else {
            serverFormat.parse(model?.client_apply_result_datetime) }


        tvApplicant?.text = "${mContext?.getString(R.string.txt_applicant)}：${model?.client_full_name}"
        tvApplyResultTime?.text = applyDate?.let { displayFormat.format(it) } ?: ""
        // Status 0 or 4 is treated as approving, 1 as success, 2 as rejected and 3 as needing a
        // resubmit.
        when (model?.client_apply_status) {
            0, 4 -> {
                // `INVISIBLE` hides the result date but keeps its space, so the row layout does
                // not shift.
                tvApplyResultDate?.visibility = View.INVISIBLE
                tvContent3?.visibility = View.GONE
                tvContent4?.visibility = View.GONE
                tvContent5?.visibility = View.GONE
                ivLine3?.visibility = View.GONE
                viewProgressLine2?.visibility = View.GONE
                btnComplete?.visibility = View.GONE
                tvStatus?.text = mContext?.getString(R.string.txt_register_status_approving)
            }
            1 -> {
                tvContent3?.visibility = View.GONE
                btnComplete?.visibility = View.GONE
                // This branch leaves `tvContent5`, `ivLine3` and the second progress line as the
                // layout defines them, and puts the activation hint in `tvContent4`.
                tvApplyResultDate?.text = resultDate?.let { displayFormat.format(it) } ?: ""
                tvStatus?.text = "${mContext?.getString(R.string.txt_register_status_approal_results)}：${mContext?.getString(R.string.txt_register_status_success)}"
                tvContent4?.text = mContext?.getString(R.string.txt_register_status_activate)
            }
            2 -> {

                tvContent4?.visibility = View.GONE
                tvContent5?.visibility = View.GONE
                ivLine3?.visibility = View.GONE
                viewProgressLine2?.visibility = View.GONE
                btnComplete?.visibility = View.GONE

                tvApplyResultDate?.text = resultDate?.let { displayFormat.format(it) } ?: ""
                tvStatus?.text = "${mContext?.getString(R.string.txt_register_status_approal_results)}：${mContext?.getString(R.string.txt_register_status_reject)}"
                // Only the rejected branch shows `tvContent3`, which holds the reject reason from
                // `apply_remark`.
                tvContent3?.text = "${mContext?.getString(R.string.txt_register_status_reject_reason)}：${model?.apply_remark}"
            }
            3 -> {
                // This is the only branch that leaves `btnComplete` visible, so its click handler
                // reads the model stored here. `client_id` is copied into the nested `client_info`
                // only when that object is non-null.
                App.Information.registrationApplyModel = model
                App.Information.registrationApplyModel?.client_info?.client_id = App.Information.registrationApplyModel?.client_id

                tvContent3?.visibility = View.GONE
                tvContent5?.visibility = View.GONE
                tvApplyResultDate?.text = resultDate?.let { displayFormat.format(it) } ?: ""
                tvStatus?.text = "${mContext?.getString(R.string.txt_register_status_approal_results)}：${model?.apply_remark}"
                tvContent4?.text = mContext?.getString(R.string.txt_register_status_please_resubmit_data)
            }
            else -> {
                // Posting delays the dismissal until after `onCreate` has finished, instead of
                // closing the dialog while it is still being created.
                view.post { dismiss() }
            }
        }
    }

    override fun onBackPressed() {
        // 禁用任何方式关闭dialog
    }
}
