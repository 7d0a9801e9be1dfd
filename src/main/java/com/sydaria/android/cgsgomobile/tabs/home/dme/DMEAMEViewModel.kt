/*
 * Holds the lists and the current choices for a picker of categories, HCPCS codes, scenarios and
 * sub-scenarios, keeping each chosen item together with its list position in a ViewModel so they
 * outlive the fragment's view. The _initial arrays must be set before reset is called, because
 * reset copies them into the working lists. shouldEnableSubmitButton reads the selections to
 * decide when the form is complete.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Context
import androidx.lifecycle.ViewModel
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.Category
import com.sydaria.android.cgsgomobile.api.HCPCS
import com.sydaria.android.cgsgomobile.api.Scenario
import com.sydaria.android.cgsgomobile.api.SubScenario

class DMEAMEViewModel : ViewModel() {
    lateinit var _subScenarios: Array<SubScenario>
    /**
     * Reading either _initial array before it is assigned throws
     * UninitializedPropertyAccessException, so callers must fill them before the first reset.
     */
    lateinit var _initialCategories: Array<Category>
    lateinit var _initialHcpcsCodes: Array<HCPCS>
    lateinit var _categories: Array<Category>
    lateinit var _hcpcsCodes: Array<HCPCS>
    lateinit var _scenarios: Array<Scenario>
    var  _selectedCategoryPosition: Int = 0
    var  _selectedCategory: Category? = null
    var  _selectedHCPCSPosition: Int = 0
    var  _selectedHCPCS: HCPCS? = null
    var _selectedScenarioPosition: Int = 0
    var  _selectedScenario: Scenario? = null
    var _selectedSubScenarioPosition: Int = 0
    var  _selectedSubScenario:SubScenario? = null
    var _isCategoryPriority: Boolean = false
    var _isHCPCSPriority : Boolean = false
    var _isInitialized : Boolean = false


    fun reset(context: Context) {
        // This shares the array references rather than copying them, so any in-place write to
        // _categories also changes _initialCategories.
        this._categories = this._initialCategories
        this._hcpcsCodes = this._initialHcpcsCodes
        val hint = context.getString(R.string.hint_select_a_scenario)
        // Each list restarts with a single hint entry whose first argument is null, so position 0
        // holds the prompt text and not a real choice.
        this._scenarios = arrayOf(Scenario(null, 0, hint, null))
        val subHint = context.getString(R.string.hint_select_a_subscenario)
        this._subScenarios = arrayOf(SubScenario(null, 0, subHint))

        this._selectedCategory = null
        this._selectedCategoryPosition = 0
        this._selectedHCPCS = null
        this._selectedHCPCSPosition = 0
        this._selectedScenario = null
        this._selectedScenarioPosition = 0
        this._selectedSubScenario = null
        this._selectedSubScenarioPosition  = 0
        this._isCategoryPriority = false
        this._isHCPCSPriority = false
    }

    /**
     * Only an HCPCS code and a scenario are required, so a missing category or sub-scenario never
     * blocks submit.
     */
    fun shouldEnableSubmitButton(): Boolean {
        return _selectedHCPCS != null && _selectedScenario != null

    }
}
