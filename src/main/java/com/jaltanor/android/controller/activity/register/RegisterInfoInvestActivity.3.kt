package com.jaltanor.android.controller.activity.register

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaltanor.android.R
import com.jaltanor.android.controller.activity.utils.BaseActivity

/**
 * Registration step for investment details. The focus handlers sit in the companion object and
 * take the activity as a parameter, so they hold no implicit reference to an instance.
 */
class RegisterInfoInvestActivity : BaseActivity() {
    /**
     * There is one selection dialog per dropdown-style field. Each stays null until it is built,
     * and the handlers only show it through a safe call.
     */
    private var employmentStatusSelectDialog: AlertDialog? = null
    private var annualIncomeSelectDialog: AlertDialog? = null
    private var expCommoditySelectDialog: AlertDialog? = null
    private var expBondsSelectDialog: AlertDialog? = null
    private var expFundSelectDialog: AlertDialog? = null
    private var expFuturesSelectDialog: AlertDialog? = null
    private var expSecuritiesSelectDialog: AlertDialog? = null
    private var expOptionSelectDialog: AlertDialog? = null
    private var expExchangeSelectDialog: AlertDialog? = null
    private var expOtherSelectDialog: AlertDialog? = null
    private var careerExperienceSelectDialog: AlertDialog? = null
    private var invKnowledgeSelectDialog: AlertDialog? = null
    private var netCurrentAssetsSelectDialog: AlertDialog? = null 
    private var expectedInvAmountSelectDialog: AlertDialog? = null

    // Focus-change handlers for the investment form fields.
    companion object {
        /**
         * Handler for a field filled from a dialog, so the keyboard is hidden on both gaining and
         * losing focus. Gaining focus clears the error label and opens the dialog. Losing focus
         * shows the label again only if the field is still tagged with the error drawable. Label
         * lookups use a nullable cast, so a missing label is skipped.
         */
        private fun onEmploymentStatusFocusChanged(view: RegisterInfoInvestActivity, employmentStatus: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employment_status) as TextView?)?.visibility = View.GONE
                // If the dialog has not been built yet, the safe call does nothing and the field
                // just takes focus.
                view.employmentStatusSelectDialog?.show()
            } else {
                // The tag holds either the error drawable's resource id, boxed as an Int, or some
                // other marker. Equality compares by value, so the label comes back only while the
                // field is still tagged with that exact id.
                if (employmentStatus.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_employment_status) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for career experience.
         */
        private fun onCareerExperienceFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_career_experience) as TextView?)?.visibility = View.GONE
                view.careerExperienceSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_career_experience) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for annual income.
         */
        private fun onAnnualIncomeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_annual_income) as TextView?)?.visibility = View.GONE
                view.annualIncomeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_annual_income) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for net current assets.
         */
        private fun onNetCurrentAssetsFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_net_current_assets) as TextView?)?.visibility = View.GONE
                view.netCurrentAssetsSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_net_current_assets) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for expected investment amount.
         */
        private fun onExpectedInvAmountFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_expected_inv_amount) as TextView?)?.visibility = View.GONE
                view.expectedInvAmountSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_expected_inv_amount) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for investment knowledge.
         */
        private fun onInvKnowledgeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_knowledge) as TextView?)?.visibility = View.GONE
                view.invKnowledgeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_knowledge) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Same rules as onEmploymentStatusFocusChanged, for exchange experience.
         */
        private fun onExpExchangeFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_exchange) as TextView?)?.visibility = View.GONE
                view.expExchangeSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_exchange) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for option experience.
         */
        private fun onExpOptionFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_option) as TextView?)?.visibility = View.GONE
                view.expOptionSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_option) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for securities experience.
         */
        private fun onExpSecuritiesFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_securities) as TextView?)?.visibility = View.GONE
                view.expSecuritiesSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_securities) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for futures experience.
         */
        private fun onExpFuturesFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_futures) as TextView?)?.visibility = View.GONE
                view.expFuturesSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_futures) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for fund experience.
         */
        private fun onExpFundFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_fund) as TextView?)?.visibility = View.GONE
                view.expFundSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_fund) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for bond experience.
         */
        private fun onExpBondsFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_bonds) as TextView?)?.visibility = View.GONE
                view.expBondsSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_bonds) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for commodity experience.
         */
        private fun onExpCommodityFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_commodity) as TextView?)?.visibility = View.GONE
                view.expCommoditySelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_commodity) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Same rules as onEmploymentStatusFocusChanged, for other experience.
         */
        private fun onExpOtherFocusChanged(view: RegisterInfoInvestActivity, et: EditText, v: View, hasFocus: Boolean) {
            view.hideKeyboard()
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_inv_exp_other) as TextView?)?.visibility = View.GONE
                view.expOtherSelectDialog?.show()
            } else {
                if (et.tag == R.drawable.edit_account_selector_error) {
                    (view.findViewById(R.id.tv_error_inv_exp_other) as TextView?)?.visibility = View.VISIBLE
                }
            }
        }
        /**
         * Handler for a free-text field: it does not hide the keyboard and opens no dialog. The
         * error label is cast without a null check, so the layout must contain tv_error_job_nature
         * or a focus change throws.
         */
        private fun onJobNatureFocusChanged(view: RegisterInfoInvestActivity, jobNature: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_job_nature) as TextView).visibility = View.GONE
            } else {
                // The "isChanged" string and the error drawable id are two values of the same tag,
                // so they cannot both hold. While the tag is "isChanged", leaving the field only
                // swaps its background and never shows the error label.
                if (jobNature.tag == "isChanged") {
                    // Null or empty text returns the plain selector. Any other text, including
                    // whitespace, gets the filled background.
                    if (jobNature.text.isNullOrEmpty()) {
                        jobNature.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        jobNature.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (jobNature.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_job_nature) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Same rules as onJobNatureFocusChanged, for the employer name field.
         * tv_error_employer_name must exist in the layout.
         */
        private fun onEmployerNameFocusChanged(view: RegisterInfoInvestActivity, employerName: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_name) as TextView).visibility = View.GONE
            } else {
                if (employerName.tag == "isChanged") {
                    if (employerName.text.isNullOrEmpty()) {
                        employerName.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerName.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerName.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_name) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Same rules as onJobNatureFocusChanged, for the employer address field.
         * tv_error_employer_address must exist in the layout.
         */
        private fun onEmployerAddressFocusChanged(view: RegisterInfoInvestActivity, employerAddress: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_address) as TextView).visibility = View.GONE
            } else {
                if (employerAddress.tag == "isChanged") {
                    if (employerAddress.text.isNullOrEmpty()) {
                        employerAddress.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerAddress.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerAddress.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_address) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
        /**
         * Same rules as onJobNatureFocusChanged, for the employer telephone field.
         * tv_error_employer_tel must exist in the layout.
         */
        private fun onEmployerTelFocusChanged(view: RegisterInfoInvestActivity, employerTel: EditText, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                (view.findViewById(R.id.tv_error_employer_tel) as TextView).visibility = View.GONE
            } else {
                if (employerTel.tag == "isChanged") {
                    if (employerTel.text.isNullOrEmpty()) {
                        employerTel.setBackgroundResource(R.drawable.edit_account_selector)
                    } else {
                        employerTel.setBackgroundResource(R.drawable.edit_account_selector_filled)
                    }
                } else {
                    if (employerTel.tag == R.drawable.edit_account_selector_error) {
                        (view.findViewById(R.id.tv_error_employer_tel) as TextView).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

}
