package com.jaltanor.android.controller.activity.register

import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.jaltanor.android.App
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity
import com.jaltanor.android.controller.adapter.SpinnerInvestAdapter
import com.jaltanor.android.ext.setBackgroundResourceWithTag
import com.jaltanor.android.model.JsonModel
import com.jaltanor.android.widget.SpinnerTextView

import kotlinx.android.synthetic.main.activity_register_info_invest.*
import kotlinx.android.synthetic.main.spinner_dropdown.view.*

class RegisterInfoInvestActivity : BaseActivity() {

    // One dialog per single-choice field. Each stays null until initSelectDialog builds it, so
    // anything that shows one must run after that call or go through a safe call.
    private var employmentStatusSelectDialog: AlertDialog? = null
    private var careerExperienceSelectDialog: AlertDialog? = null
    private var annualIncomeSelectDialog: AlertDialog? = null
    private var netCurrentAssetsSelectDialog: AlertDialog? = null
    private var expectedInvAmountSelectDialog: AlertDialog? = null
    private var invKnowledgeSelectDialog: AlertDialog? = null
    // Source of every option list below. initSelectDialog reads it when it builds the adapters, so
    // it must be filled before that call; if it is still null, every adapter is initialised with
    // null options.
    private var questionnaireList: JsonModel.QuestionnaireList? = null

    // Investment-experience pickers. Like career experience, their keys are stored in the model as
    // Int, not String.
    private var expExchangeSelectDialog: AlertDialog? = null
    private var expOptionSelectDialog: AlertDialog? = null
    private var expSecuritiesSelectDialog: AlertDialog? = null
    private var expFuturesSelectDialog: AlertDialog? = null
    private var expFundSelectDialog: AlertDialog? = null
    private var expBondsSelectDialog: AlertDialog? = null
    private var expCommoditySelectDialog: AlertDialog? = null
    private var expOtherSelectDialog: AlertDialog? = null

    // Builds fourteen pickers the same way. Each one inflates spinner_dropdown, attaches a
    // LinearLayoutManager and a SpinnerInvestAdapter, and writes the picked key into
    // App.Information.registrationModel. On cancel, each recomputes its own error label. Calling
    // this again replaces every dialog and its handlers.
    private fun initSelectDialog() {

        val employmentStatusDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        // Inflated with a null parent because the AlertDialog attaches the view itself. Layout
        // attributes on the root of spinner_dropdown are not applied by this inflate.
        val employmentStatusView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val employmentStatusRecyclerView = employmentStatusView.rv_spinner_dropdown

        employmentStatusRecyclerView?.apply {
            // A RecyclerView with no layout manager lays out no rows, so this must be set for the
            // options to appear.
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val employmentAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // String-keyed fields pass the option list as the only argument. The integer-keyed fields
        // below call init(null, options) instead.
        employmentAdapter.init(questionnaireList?.client_employment_status?.options)

        employmentAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                // The dialog field is read when an item is clicked, not when the listener is
                // registered, so the dialog assigned further down is already in place by then.
                // dismiss() closes the picker without firing the cancel listener, so a pick never
                // re-runs the validity check; the error label is updated here instead.
                employmentStatusSelectDialog?.dismiss()
                // Focus is cleared after the dismiss so that no input field behind the closed
                // picker keeps focus.
                currentFocus?.clearFocus()
                // An empty key leaves the text, icon, model and error label untouched, although
                // the dialog has already closed.
                if (key.isNotEmpty()) {
                    tv_error_employment_status.visibility = View.GONE

                    et_employment_status.setText(title)

                    et_employment_status.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_employment_status.setImageResource(R.drawable.ic_arrow_check)

                    // Stored as the raw key string. The visibility rule below depends on the exact
                    // values "employed" and "self-employed".
                    App.Information.registrationModel?.client_employment_status = key

                    // A new status makes any employer details entered for the previous one stale,
                    // so both the on-screen fields and their model copies are reset to empty.
                    // Re-picking the same status wipes them too.
                    et_job_nature.text.clear()
                    et_employer_name.text.clear()
                    et_employer_address.text.clear()
                    et_employer_tel.text.clear()

                    App.Information.registrationModel?.client_job_nature = ""
                    App.Information.registrationModel?.client_employer_name = ""
                    App.Information.registrationModel?.client_employer_address = ""
                    App.Information.registrationModel?.client_employer_tel = ""

                    // The employer section is shown only for these two exact keys; any other key
                    // hides it, and its fields stay empty from the reset above.
                    view_employment_status.visibility =
                        if (key == "employed" || key == "self-employed")
                            View.VISIBLE
                        else
                            View.GONE
                }
            }
        })

        employmentStatusRecyclerView?.adapter = employmentAdapter

        // create() builds the dialog without showing it. It appears only when show() is called on
        // the field elsewhere in the activity.
        employmentStatusSelectDialog = employmentStatusDialogBuilder.setView(employmentStatusView).create()
        // Runs only when the user backs out or taps outside, never after a pick. The error label
        // therefore reflects whatever the model already held before the dialog opened.
        employmentStatusSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            // The !! requires App.Information.registrationModel to be set when the dialog is
            // cancelled; if it is null this throws NullPointerException rather than choosing a
            // visibility. Every cancel listener below has the same requirement.
            tv_error_employment_status.visibility = if (App.Information.registrationModel?.isEmploymentStatusValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val careerExperienceDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val careerExperienceView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val careerExperienceRecyclerView = careerExperienceView.rv_spinner_dropdown

        careerExperienceRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val careerExperienceAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        // Career experience is stored as an Int. Like the eight experience pickers, it uses the
        // two-argument init with null first.
        careerExperienceAdapter.init(null, questionnaireList?.client_career_experience?.options)

        careerExperienceAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                careerExperienceSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_career_experience.setText(title)
                    et_career_experience.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_career_experience.setImageResource(R.drawable.ic_arrow_check)

                    // The label is hidden as soon as any non-empty key is picked, even one that
                    // converts to null below. The check only runs again on a later cancel.
                    tv_error_career_experience.visibility = View.GONE

                    // toIntOrNull turns "5" into 5, but a non-numeric key or one beyond Int range
                    // becomes null. A picked row can therefore still leave the model field null,
                    // and isCareerExperienceValid decides whether that passes.
                    App.Information.registrationModel?.client_career_experience = key.toIntOrNull()
                }
            }
        })

        careerExperienceRecyclerView?.adapter = careerExperienceAdapter

        careerExperienceSelectDialog = careerExperienceDialogBuilder.setView(careerExperienceView).create()
        careerExperienceSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_career_experience.visibility = if (App.Information.registrationModel?.isCareerExperienceValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val annualIncomeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val annualIncomeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val annualIncomeRecyclerView = annualIncomeView.rv_spinner_dropdown

        annualIncomeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val annualIncomeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        annualIncomeAdapter.init(questionnaireList?.client_annual_income?.options)

        annualIncomeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                annualIncomeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_annual_income.setText(title)
                    et_annual_income.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_annual_income.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_annual_income.visibility = View.GONE

                    // Annual income, net current assets, expected amount and knowledge keep the
                    // key unchanged as a String.
                    App.Information.registrationModel?.client_annual_income = key
                }
            }
        })

        annualIncomeRecyclerView?.adapter = annualIncomeAdapter

        annualIncomeSelectDialog = annualIncomeDialogBuilder.setView(annualIncomeView).create()
        annualIncomeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_annual_income.visibility = if (App.Information.registrationModel?.isAnnualIncomeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val netCurrentAssetsDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val netCurrentAssetsView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val netCurrentAssetsRecyclerView = netCurrentAssetsView.rv_spinner_dropdown

        netCurrentAssetsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val netCurrentAssetsAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        netCurrentAssetsAdapter.init(questionnaireList?.client_net_current_assets?.options)

        netCurrentAssetsAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                netCurrentAssetsSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_net_current_assets.setText(title)
                    et_net_current_assets.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_net_current_assets.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_net_current_assets.visibility = View.GONE

                    App.Information.registrationModel?.client_net_current_assets = key
                }
            }
        })

        netCurrentAssetsRecyclerView?.adapter = netCurrentAssetsAdapter

        netCurrentAssetsSelectDialog = netCurrentAssetsDialogBuilder.setView(netCurrentAssetsView).create()
        netCurrentAssetsSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_net_current_assets.visibility = if (App.Information.registrationModel?.isNetCurrentAssetsValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expectedInvAmountDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expectedInvAmountView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expectedInvAmountRecyclerView = expectedInvAmountView.rv_spinner_dropdown

        expectedInvAmountRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expectedInvAmountAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expectedInvAmountAdapter.init(questionnaireList?.client_expected_inv_amount?.options)

        expectedInvAmountAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {

            override fun onItemSelected(title: String, key: String) {
                expectedInvAmountSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_expected_inv_amount.setText(title)
                    et_expected_inv_amount.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_expected_inv_amount.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_expected_inv_amount.visibility = View.GONE

                    App.Information.registrationModel?.client_expected_inv_amount = key
                }
            }
        })

        expectedInvAmountRecyclerView?.adapter = expectedInvAmountAdapter

        expectedInvAmountSelectDialog = expectedInvAmountDialogBuilder.setView(expectedInvAmountView).create()
        expectedInvAmountSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_expected_inv_amount.visibility = if (App.Information.registrationModel?.isExpectedInvAmountValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val invKnowledgeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val invKnowledgeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val invKnowledgeRecyclerView = invKnowledgeView.rv_spinner_dropdown

        invKnowledgeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val invKnowledgeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        invKnowledgeAdapter.init(questionnaireList?.client_inv_knowledge?.options)

        invKnowledgeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                invKnowledgeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_knowledge.setText(title)
                    et_inv_knowledge.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_knowledge.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_knowledge.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_knowledge = key
                }
            }
        })

        invKnowledgeRecyclerView?.adapter = invKnowledgeAdapter

        invKnowledgeSelectDialog = invKnowledgeDialogBuilder.setView(invKnowledgeView).create()
        invKnowledgeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_knowledge.visibility = if (App.Information.registrationModel?.isInvKnowledgeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        // The experience pickers from here on repeat the career-experience pattern: two-argument
        // init, an Int-converted key, and a per-field validity check on cancel.
        val expExchangeDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expExchangeView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expExchangeRecyclerView = expExchangeView.rv_spinner_dropdown

        expExchangeRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expExchangeAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expExchangeAdapter.init(null, questionnaireList?.client_inv_exp_exchange?.options)

        expExchangeAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expExchangeSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_exchange.setText(title)
                    et_inv_exp_exchange.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_exchange.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_exchange.visibility = View.GONE

                    // Same conversion rule as career experience. For example, "2" stores 2 and "x"
                    // stores null; an empty key never reaches this line.
                    App.Information.registrationModel?.client_inv_exp_exchange = key.toIntOrNull()
                }
            }
        })

        expExchangeRecyclerView?.adapter = expExchangeAdapter

        expExchangeSelectDialog = expExchangeDialogBuilder.setView(expExchangeView).create()
        expExchangeSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_exchange.visibility = if (App.Information.registrationModel?.isInvExpExchangeValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expOptionDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expOptionView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expOptionRecyclerView = expOptionView.rv_spinner_dropdown

        expOptionRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expOptionAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expOptionAdapter.init(null, questionnaireList?.client_inv_exp_option?.options)

        expOptionAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expOptionSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_option.setText(title)
                    et_inv_exp_option.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_option.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_option.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_option = key.toIntOrNull()
                }
            }
        })

        expOptionRecyclerView?.adapter = expOptionAdapter

        expOptionSelectDialog = expOptionDialogBuilder.setView(expOptionView).create()
        expOptionSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_option.visibility = if (App.Information.registrationModel?.isInvExpOptionValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expSecuritiesDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expSecuritiesView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expSecuritiesRecyclerView = expSecuritiesView.rv_spinner_dropdown

        expSecuritiesRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expSecuritiesAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expSecuritiesAdapter.init(null, questionnaireList?.client_inv_exp_securities?.options)

        expSecuritiesAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expSecuritiesSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_securities.setText(title)
                    et_inv_exp_securities.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_securities.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_securities.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_securities = key.toIntOrNull()
                }
            }
        })

        expSecuritiesRecyclerView?.adapter = expSecuritiesAdapter

        expSecuritiesSelectDialog = expSecuritiesDialogBuilder.setView(expSecuritiesView).create()
        expSecuritiesSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_securities.visibility = if (App.Information.registrationModel?.isInvExpSecuritiesValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expFuturesDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expFuturesView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expFuturesRecyclerView = expFuturesView.rv_spinner_dropdown

        expFuturesRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expFuturesAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expFuturesAdapter.init(null, questionnaireList?.client_inv_exp_futures?.options)

        expFuturesAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expFuturesSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_futures.setText(title)
                    et_inv_exp_futures.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_futures.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_futures.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_futures = key.toIntOrNull()
                }
            }
        })

        expFuturesRecyclerView?.adapter = expFuturesAdapter

        expFuturesSelectDialog = expFuturesDialogBuilder.setView(expFuturesView).create()
        expFuturesSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_futures.visibility = if (App.Information.registrationModel?.isInvExpFuturesValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expFundDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expFundView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expFundRecyclerView = expFundView.rv_spinner_dropdown

        expFundRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expFundAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expFundAdapter.init(null, questionnaireList?.client_inv_exp_fund?.options)

        expFundAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expFundSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_fund.setText(title)
                    et_inv_exp_fund.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_fund.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_fund.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_fund = key.toIntOrNull()
                }
            }
        })

        expFundRecyclerView?.adapter = expFundAdapter

        expFundSelectDialog = expFundDialogBuilder.setView(expFundView).create()
        expFundSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_fund.visibility = if (App.Information.registrationModel?.isInvExpFundValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expBondsDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expBondsView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expBondsRecyclerView = expBondsView.rv_spinner_dropdown

        expBondsRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expBondsAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expBondsAdapter.init(null, questionnaireList?.client_inv_exp_bonds?.options)

        expBondsAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expBondsSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_bonds.setText(title)
                    et_inv_exp_bonds.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_bonds.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_bonds.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_bonds = key.toIntOrNull()
                }
            }
        })

        expBondsRecyclerView?.adapter = expBondsAdapter

        expBondsSelectDialog = expBondsDialogBuilder.setView(expBondsView).create()
        expBondsSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_bonds.visibility = if (App.Information.registrationModel?.isInvExpBondsValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expCommodityDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expCommodityView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expCommodityRecyclerView = expCommodityView.rv_spinner_dropdown

        expCommodityRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expCommodityAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expCommodityAdapter.init(null, questionnaireList?.client_inv_exp_commodity?.options)

        expCommodityAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expCommoditySelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_commodity.setText(title)
                    et_inv_exp_commodity.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_commodity.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_commodity.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_commodity = key.toIntOrNull()
                }
            }
        })

        expCommodityRecyclerView?.adapter = expCommodityAdapter

        expCommoditySelectDialog = expCommodityDialogBuilder.setView(expCommodityView).create()
        expCommoditySelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_commodity.visibility = if (App.Information.registrationModel?.isInvExpCommodityValid()!!)
                View.GONE
            else
                View.VISIBLE
        }

        val expOtherDialogBuilder = AlertDialog.Builder(this@RegisterInfoInvestActivity)
        val expOtherView = LayoutInflater.from(this@RegisterInfoInvestActivity).inflate(R.layout.spinner_dropdown, null)
        val expOtherRecyclerView = expOtherView.rv_spinner_dropdown

        expOtherRecyclerView?.apply {
            layoutManager = LinearLayoutManager(this@RegisterInfoInvestActivity)
        }

        val expOtherAdapter = SpinnerInvestAdapter(this@RegisterInfoInvestActivity)
        expOtherAdapter.init(null, questionnaireList?.client_inv_exp_other?.options)

        expOtherAdapter.setListener(object : SpinnerTextView.OnItemSelectedListener {
            override fun onItemSelected(title: String, key: String) {
                expOtherSelectDialog?.dismiss()
                currentFocus?.clearFocus()

                if (key.isNotEmpty()) {
                    et_inv_exp_other.setText(title)
                    et_inv_exp_other.setBackgroundResourceWithTag(R.drawable.edit_account_selector_filled)
                    iv_inv_exp_other.setImageResource(R.drawable.ic_arrow_check)

                    tv_error_inv_exp_other.visibility = View.GONE

                    App.Information.registrationModel?.client_inv_exp_other = key.toIntOrNull()
                }
            }
        })

        expOtherRecyclerView?.adapter = expOtherAdapter

        expOtherSelectDialog = expOtherDialogBuilder.setView(expOtherView).create()
        expOtherSelectDialog?.setOnCancelListener {
            currentFocus?.clearFocus()

            tv_error_inv_exp_other.visibility = if (App.Information.registrationModel?.isInvExpOtherValid()!!)
                View.GONE
            else
                View.VISIBLE
        }
    }

}
