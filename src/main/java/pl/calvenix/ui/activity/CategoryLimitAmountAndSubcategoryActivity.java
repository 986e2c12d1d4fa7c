package pl.calvenix.ui.activity;

import pl.calvenix.R;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;

/**
 * Category, subcategory and amount picker for category limits; the full flow ends in
 * SetupCategoryLimitDetailsActivity.
 */
public class CategoryLimitAmountAndSubcategoryActivity extends SelectCategoryAndSubcategoryOrAmountActivity {

	@Override
	protected int getOnSubCategoryViewShownTitle(boolean isShownCategoryExpense) {
		return R.string.setup_category_limit_actionbar_title;
	}

	@Override
	protected int getOnGridViewShownTitle(boolean isShownCategoryExpense) {
		return R.string.setup_category_limit_actionbar_title;
	}

	@Override
	protected Class<?> getActivityToBeLaunchedClass() {
		return SetupCategoryLimitDetailsActivity.class;
	}
}
