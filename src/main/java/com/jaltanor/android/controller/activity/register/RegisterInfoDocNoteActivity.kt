/*
 * Shows a note screen with sample document images before the upload screen, in one of two flows
 * picked by the intent's "TAG" string. In "register" it reads App.Information.registrationModel
 * and draws a five-step progress bar. In "status" it reads registrationApplyModel and shows only
 * the sections that its update_required_field asks for. The identity type picks the card or
 * passport sample set, and the language picks the address sample. Commit forwards the same TAG to
 * RegisterInfoDocActivity, and only the cancel button leaves the screen.
 */
package com.jaltanor.android.controller.activity.register

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.ext.clickWithTrigger
import com.jaltanor.android.utils.AnalyticsUtils
import com.jaltanor.android.utils.UserDataUtils
import kotlinx.android.synthetic.main.activity_register_info_doc_note.*

class RegisterInfoDocNoteActivity : BaseActivity() {
    override fun getLayoutResId(): Int? {
        return R.layout.activity_register_info_doc_note
    }

    // The empty override disables the system back key, so only btn_cancel, through
    // super.onBackPressed(), closes the screen.
    override fun onBackPressed() {}

    @SuppressLint("SetTextI18n")
    override fun initContent(savedInstanceState: Bundle?) {
        initNavBarStatus(false, false, true)
        // Each branch yields its last expression as country_identity. A missing or unknown TAG
        // gives null, so the sample images keep their layout defaults.
        val type = intentBundle.getString("TAG")
        val country_identity = when(type){
            "register"->{
                initProgressBar()
                view_account_progress_bar?.visibility = View.VISIBLE
                tv_title?.visibility = View.GONE
                tv_applicant?.visibility = View.GONE
                // For nationality "1", the residential address section shows only when
                // client_address_identity_same is 0. A null model makes the nationality null,
                // which is not "1", so the section shows.
                if(App.Information.registrationModel?.client_nationality == "1") {
                    if(App.Information.registrationModel?.client_address_identity_same == 0) {
                        view_residential_address.visibility = View.VISIBLE
                    }else{
                        view_residential_address.visibility = View.GONE
                    }
                }else{
                    view_residential_address.visibility = View.VISIBLE
                }
                App.Information.registrationModel?.country_identity
            }
            "status"->{
                view_account_progress_bar?.visibility = View.GONE
                tv_title?.visibility = View.VISIBLE
                tv_applicant?.visibility = View.VISIBLE
                tv_applicant?.text = "${getString(R.string.txt_applicant)}：${App.Information.registrationApplyModel?.client_full_name}"
                // The "== true" comparison turns a null model or a null field list into false,
                // which hides the ID card section.
                val showIdCard = App.Information.registrationApplyModel?.update_required_field?.contains("client_gov_id_number") == true || App.Information.registrationApplyModel?.update_required_field?.contains("client_bank_country") == true
                view_id_card?.visibility = if(showIdCard) View.VISIBLE else View.GONE
                // The section is hidden whenever the nationality is "1" and the same-address flag
                // is not 0, even if client_residence is required. Otherwise it follows the
                // client_residence requirement.
                if(App.Information.registrationApplyModel?.client_info?.client_nationality == "1" && App.Information.registrationApplyModel?.client_info?.client_address_identity_same != 0) {
                    view_residential_address.visibility = View.GONE
                }else if(App.Information.registrationApplyModel?.update_required_field?.contains("client_residence") == true) {
                    view_residential_address.visibility = View.VISIBLE
                }else{
                    view_residential_address.visibility = View.GONE
                }
                App.Information.registrationApplyModel?.client_info?.country_identity
            }
            else ->{
                null
            }
        }

        // "card" selects samples 1–4 and "passport" selects samples 5–8. Any other value,
        // including null, leaves the images unchanged.
        when(country_identity){
            "card"->{
                iv_doc_simple_1.setImageResource(R.drawable.ic_upload_doc_simple_1)
                iv_doc_simple_2.setImageResource(R.drawable.ic_upload_doc_simple_2)
                iv_doc_simple_3.setImageResource(R.drawable.ic_upload_doc_simple_3)
                iv_doc_simple_4.setImageResource(R.drawable.ic_upload_doc_simple_4)
            }
            "passport"->{
                iv_doc_simple_1.setImageResource(R.drawable.ic_upload_doc_simple_5)
                iv_doc_simple_2.setImageResource(R.drawable.ic_upload_doc_simple_6)
                iv_doc_simple_3.setImageResource(R.drawable.ic_upload_doc_simple_7)
                iv_doc_simple_4.setImageResource(R.drawable.ic_upload_doc_simple_8)
            }
        }

        // Only "sc" gets the sc address sample, and every other language value falls back to the
        // tc image.
        when(UserDataUtils.model().lang){
            "sc"->{
                iv_address_simple.setImageResource(R.drawable.ic_upload_doc_simple_9_sc)
            }
            else->{
                iv_address_simple.setImageResource(R.drawable.ic_upload_doc_simple_9_tc)
            }
        }

        btn_cancel.clickWithTrigger {
            super.onBackPressed()
        }

        btn_commit.clickWithTrigger{
            // The analytics event is logged only in the register flow, not in the status flow.
            if(intentBundle.getString("TAG") == "register") {
                //注册流程上传资料1
                AnalyticsUtils.onEvent("registration_upload_s1_next")
            }
            val bundle = Bundle()
            // The TAG is passed on so that RegisterInfoDocActivity continues in the same flow.
            bundle.putString("TAG",intentBundle.getString("TAG"))
            startNewActivity(RegisterInfoDocActivity::class.java,bundle)
        }
    }

    // Marks step 3 of 5 as current: the shapes for steps 1–3 are checked, and the later ones are
    // unchecked.
    private fun initProgressBar(){
        //进度条
        val progress_shape_view =
            listOf(
                iv_progress_shape_1, iv_progress_shape_2, iv_progress_shape_3, iv_progress_shape_4,iv_progress_shape_5)
        val progress_line_view =
            listOf(
                progress_line_1, progress_line_2_1, progress_line_2_2, progress_line_3_1,progress_line_3_2,
                progress_line_4_1, progress_line_4_2, progress_line_5)
        val progress_text_view =
            listOf(
                tv_progress_1, tv_progress_2, tv_progress_3, tv_progress_4, tv_progress_5)


        progress_shape_view.forEach {
            it
                .setImageResource(
                if (it == iv_progress_shape_1 || it == iv_progress_shape_2 || it == iv_progress_shape_3) {
                    R.drawable.ic_diamond_shape_check
                } else {
                    R.drawable.ic_diamond_shape_uncheck
                })
        }

        progress_line_view.forEach {
            it.setBackgroundResource(
                if (it == progress_line_1 || it == progress_line_2_1 || it == progress_line_2_2 || it == progress_line_3_1
                ) {
                    R.color.color_account_edit_focused
                } else {
                    R.color.color_account_edit_hint
                })
        }

        //字体颜色
        progress_text_view.forEach {
            // ContextCompat.getColor resolves the resource id to a colour value, because
            // setTextColor takes a colour and not a resource id.
            it.setTextColor(
                ContextCompat.getColor(this,
                if (it == tv_progress_1 || it == tv_progress_2 || it == tv_progress_3) { android.R.color.white
                } else {
                    R.color.color_account_edit_text
                }))
        }
    }

}
