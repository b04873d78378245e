package com.jaltanor.android.controller.activity.register

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.utils.UserDataUtils

class RegisterInfoInvestActivity : BaseActivity() {

    /**
     * Reading this before it is assigned in `initContent` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var questionnaireList: JsonModel.QuestionnaireList

    private var employmentStatusSelectDialog: AlertDialog? = null
    private var careerExperienceSelectDialog: AlertDialog? = null
    private var expSecuritiesSelectDialog: AlertDialog? = null
    private var expFuturesSelectDialog: AlertDialog? = null
    private var expOptionSelectDialog: AlertDialog? = null
    private var expOtherSelectDialog: AlertDialog? = null
    private var expExchangeSelectDialog: AlertDialog? = null
    private var expBondsSelectDialog: AlertDialog? = null
    private var expFundSelectDialog: AlertDialog? = null
    private var expCommoditySelectDialog: AlertDialog? = null
    private var netCurrentAssetsSelectDialog: AlertDialog? = null
    private var annualIncomeSelectDialog: AlertDialog? = null
    private var expectedInvAmountSelectDialog: AlertDialog? = null
    private var invKnowledgeSelectDialog: AlertDialog? = null


    override fun getLayoutResId(): Int = R.layout.activity_register_info_invest

    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(backEnable = false, isActionLeft = true)
        initProgressBar()
        // Assigned before `initField`, `initSelectDialog` and `initModel` run.
        questionnaireList = UserDataUtils.getStaticData().questionnaire_list

        initField()
        initSelectDialog()
        initModel()
    }

    private fun initProgressBar() {
        val imageList = listOf(
            findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
            findViewById(R.id.iv_progress_shape_2),
            findViewById(R.id.iv_progress_shape_3),
            findViewById(R.id.iv_progress_shape_4),
            findViewById(R.id.iv_progress_shape_5),
        )
        val viewList = listOf(
            findViewById<View>(R.id.progress_line_1),
            findViewById(R.id.progress_line_2_1),
            findViewById(R.id.progress_line_2_2),
            findViewById(R.id.progress_line_3_1),
            findViewById(R.id.progress_line_3_2),
            findViewById(R.id.progress_line_4_1),
            findViewById(R.id.progress_line_4_2),
            findViewById(R.id.progress_line_5)
        )
        val textList = listOf(
            findViewById<TextView>(R.id.tv_progress_1),
            findViewById(R.id.tv_progress_2),
            findViewById(R.id.tv_progress_3),
            findViewById(R.id.tv_progress_4),
            findViewById(R.id.tv_progress_5)
        )

        // Marks this screen as step 4 of 5. Shapes 1 to 4 get the checked diamond and shape 5
        // stays unchecked. The line and text loops below follow the same split.
        imageList.forEach {
            val imageRes = when (it) {
                // The `when` branch compares by `equals`, and `View` does not override it, so this
                // is an identity match. It relies on `findViewById` returning the same instance
                // that was put into `imageList`.
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_1),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_2),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_3),
                findViewById<AppCompatImageView>(R.id.iv_progress_shape_4),
                -> R.drawable.ic_diamond_shape_check
                else -> R.drawable.ic_diamond_shape_uncheck
            }

            it.setImageResource(imageRes)
        }

        viewList.forEach {
            val colorRes = when (it) {
                // Every segment up to `progress_line_4_1` is highlighted. `progress_line_4_2` and
                // `progress_line_5`, which lead into step 5, keep the hint colour.
                findViewById<View>(R.id.progress_line_1),
                findViewById<View>(R.id.progress_line_2_1),
                findViewById<View>(R.id.progress_line_2_2),
                findViewById<View>(R.id.progress_line_3_1),
                findViewById<View>(R.id.progress_line_3_2),
                findViewById<View>(R.id.progress_line_4_1),
                -> R.color.color_account_edit_focused
                else -> R.color.color_account_edit_hint
            }

            it.setBackgroundResource(colorRes)
        }

        textList.forEach {
            val colorRes = when (it) {
                findViewById<TextView>(R.id.tv_progress_1),
                findViewById<TextView>(R.id.tv_progress_2),
                findViewById<TextView>(R.id.tv_progress_3),
                findViewById<TextView>(R.id.tv_progress_4),
                -> R.color.color_account_edit_text
                else -> R.color.color_account_edit_hint
            }
            // `setTextColor` takes a colour int, not a resource id, so the resource is resolved
            // first. The lines above pass the id straight to `setBackgroundResource`.
            it.setTextColor(ContextCompat.getColor(this, colorRes))
        }
    }

}
