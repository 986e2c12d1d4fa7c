package pl.calvenix.ui.adapter;

import android.util.Pair;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

import pl.calvenix.R;

/**
 * Action bar month list: one "<month name> <year>" row per (Calendar.MONTH, year) pair, in the
 * given order, so a position is an index into that list.
 */
public class MainMonthsSpinnerAdapter extends ArrayAdapter<String> {

	public MainMonthsSpinnerAdapter(SherlockFragmentActivity activity, ArrayList<Pair<Integer, Integer>> monthsAndYears) {
		super(activity, R.layout.simple_spinner_item);
		String[] months = activity.getResources().getStringArray(R.array.months);
		for (Pair<Integer, Integer> monthAndYear : monthsAndYears) {
			// The first value is a Calendar.MONTH index from 0, so R.array.months needs twelve
			// names in calendar order. For example, (11, y) gives the last name, a space and y.
			add(months[monthAndYear.first] + " " + monthAndYear.second);
		}
	}
}
