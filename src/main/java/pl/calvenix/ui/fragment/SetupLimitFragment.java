/*
 * Loads the budget of one month and lets the user edit its amount in a calculator grid; getLimit
 * returns the edited budget. The month comes from the host activity's intent or, when that is
 * missing, from the current month under the user's month start.
 */
package pl.calvenix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.model.Budget;
import pl.calvenix.ui.view.CalcGridView;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;

public class SetupLimitFragment extends SherlockFragment {

	private CalcGridView calcGridView;
	private Budget budgetItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.setup_limit_fragment, null);
		
		final int monthStart = UserPrefsDao.getMonthStart(getActivity());
		double sum;
		calcGridView = (CalcGridView) view.findViewById(R.id.calcGridView);
		
		DbHelper dbHelper = null;
		
		try {
			dbHelper = DbHelper.getDbHelper(getActivity());

			// The month may come from the "date" extra. Otherwise the current date is mapped to
			// its month using the configured month start.
			Date date = (Date)getActivity().getIntent().getSerializableExtra("date");
			if (date==null) {
				date = DateUtils.getMonthYearForDate(new Date(), monthStart);
			}
			
			budgetItem = new BudgetDao().getBudgetByMonth(dbHelper, date);
			
			sum = budgetItem.getAmount();
		} catch (Exception e) {
			// Any failure while loading the budget shows an amount of zero, and the exception is
			// only printed.
			sum = 0;
			e.printStackTrace();
		}
		
		calcGridView.setAmountView((TextView)view.findViewById(R.id.calcDisplayView));
		calcGridView.setAmount(sum);
		calcGridView.setCurrency(CurrencyUtils.getCurrency(getActivity(), dbHelper));
		calcGridView.setDecimalButtonDisabled();
		
		return view;
	}

	/**
	 * Only valid after onCreateView has set calcGridView.
	 */
	public void setClearAllAfterButtonPress(boolean clearAllAfterButtonPress) {
		calcGridView.setClearAllAfterButtonPress(clearAllAfterButtonPress);
	}

	/**
	 * Writes the calculator amount into the budget loaded in onCreateView and returns that same
	 * object.
	 */
	public Budget getLimit() throws Exception {
		budgetItem.setAmount(calcGridView.getAmount());
		return budgetItem;
	}
}
