package pl.calvenix.ui.activity;

import pl.calvenix.R;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;

public class AddCashflowActivity extends SelectCategoryAndSubcategoryOrAmountActivity {

    @Override
    protected int getOnSubCategoryViewShownTitle(boolean isShownCategoryPremium) {
        // A premium category gets the expense title, any other the profit title.
        return isShownCategoryPremium ? R.string.add_cashflow_tab_title_add_expense : R.string.add_cashflow_tab_title_add_profit;
    }

    @Override
    protected int getOnGridViewShownTitle(boolean isShownCategoryPremium) {
        // The grid view shows the same title as the subcategory view for the same category.
        return getOnSubCategoryViewShownTitle(isShownCategoryPremium);
    }

    @Override
    protected Class<?> getActivityToBeLaunchedClass() {
        return AddCashflowDetailsActivity.class;
    }
}
