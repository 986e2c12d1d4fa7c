/*
 * Supplies the titles and the follow-up activity class that the inherited category, subcategory
 * and amount selection flow uses when adding a cashflow, with the grid view reusing the
 * subcategory title.
 */
package pl.calvenix.ui.activity;

import pl.calvenix.R;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;

public class AddCashflowActivity extends SelectCategoryAndSubcategoryOrAmountActivity {

    @Override
    protected int getOnSubCategoryViewShownTitle(boolean isShownCategoryExpense) {
        // An expense category gets the expense title, an income one the profit title.
        return isShownCategoryExpense ? R.string.add_cashflow_tab_title_add_expense : R.string.add_cashflow_tab_title_add_profit;
    }

    @Override
    protected int getOnGridViewShownTitle(boolean isShownCategoryExpense) {
        return getOnSubCategoryViewShownTitle(isShownCategoryExpense);
    }

    /**
     * Names the details screen as the activity class the inherited flow asks for as its next step.
     */
    @Override
    protected Class<?> getActivityToBeLaunchedClass() {
        return AddCashflowDetailsActivity.class;
    }
}
