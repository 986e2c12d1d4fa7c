/*
 * All steps share one layout, and showPage leaves exactly one of the category grid (with the
 * expense and income buttons), the subcategory list or the calculator visible. The menu and the
 * back button read that visibility to tell which step is current. The fillIntentForActivity
 * overloads write the extras that onCreate reads into fields, and the pick handlers overwrite
 * those fields. finishWithPicks then copies the incoming extras and the fields into the outgoing
 * intent. Subclasses supply only the titles and the default activity to start.
 */
package pl.calvenix.ui.activity.simple;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.ui.view.CalcGridView;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.LangUtils;

/**
 * Picks expense or income, a category from the grid, one of its subcategories and then the
 * amount on the calculator. The "mode" extra (also the request code of callers) shortens the way:
 * 877 asks only for the amount, 876 and 880 end once a subcategory is picked. The picks are
 * returned as the result, or handed to the next activity in the same extras.
 */
public abstract class SelectCategoryAndSubcategoryOrAmountActivity extends SherlockFragmentActivity {

	/**
	 * Any other mode walks through all steps, including the default 0, which also makes
	 * finishWithPicks start an activity instead of returning a result.
	 */
	public static final int MODE_CATEGORY_CHANGE = 876;
	public static final int MODE_AMOUNT_ONLY = 877;
	public static final int MODE_SUBCATEGORY_ONLY = 880;

	/**
	 * Shared by all instances and used only by loadChildren's query.
	 */
	private static final GroupDao groupDao = new GroupDao();

	/**
	 * mode and nextClass decide how finishWithPicks ends. The four pick fields start from the
	 * extras and are overwritten by onSubcategoryPicked, so the caller's values carry through a
	 * skipped step, as in MODE_AMOUNT_ONLY.
	 */
	private int mode;
	private Class<?> nextClass;
	private boolean isExpense;
	private String subcategoryGuid;
	private String subcategoryName;
	private int iconPos;

	private DbHelper dbHelper;
	private View typeContainer;
	private GridView categoryGrid;
	private ListView subcategoryList;
	private View amountContainer;
	private CalcGridView calcGridView;
	/**
	 * Each row is {guid, name, icon position as decimal text}. The adapters wrap these very lists,
	 * so loadChildren refills them in place and notifyDataSetChanged must follow.
	 */
	private final ArrayList<String[]> categories = new ArrayList<String[]>();
	private final ArrayList<String[]> subcategories = new ArrayList<String[]>();

	/** String resource of the title shown with the subcategory list. */
	protected abstract int getOnSubCategoryViewShownTitle(boolean isShownCategoryExpense);

	/** String resource of the title shown with the category grid. */
	protected abstract int getOnGridViewShownTitle(boolean isShownCategoryExpense);

	/** Activity started with the picks when no mode and no next class are given. */
	protected abstract Class<?> getActivityToBeLaunchedClass();

	/**
	 * Each overload adds its extras on top of the shorter one. onCreate reads every key they write
	 * except startup_tags, which travels on only because finishWithPicks copies all incoming
	 * extras.
	 */
	public static void fillIntentForActivity(Intent intent, int mode, Class<?> next) {
		intent.putExtra("mode", mode);
		intent.putExtra("next_class", next);
	}

	public static void fillIntentForActivity(Intent intent, int mode, Class<?> next, double amount) {
		fillIntentForActivity(intent, mode, next);
		intent.putExtra("amount", amount);
	}

	public static void fillIntentForActivity(Intent intent, int mode, Class<?> next, double amount, int iconPos, boolean isExpense) {
		fillIntentForActivity(intent, mode, next, amount);
		intent.putExtra("icon_pos", iconPos);
		intent.putExtra("is_expense", isExpense);
	}

	public static void fillIntentForActivity(Intent intent, int mode, Class<?> next, double amount, int iconPos, boolean isExpense,
			String subcategoryName, String subcategoryGuid, String startupTags) {
		fillIntentForActivity(intent, mode, next, amount, iconPos, isExpense);
		intent.putExtra("subcategory_name", subcategoryName);
		intent.putExtra("subcategory_guid", subcategoryGuid);
		intent.putExtra("startup_tags", startupTags);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_category_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		nextClass = (Class<?>) intent.getSerializableExtra("next_class");
		isExpense = intent.getBooleanExtra("is_expense", true);
		iconPos = intent.getIntExtra("icon_pos", 0);
		subcategoryGuid = intent.getStringExtra("subcategory_guid");
		subcategoryName = intent.getStringExtra("subcategory_name");

		typeContainer = findViewById(R.id.typeContainer);
		categoryGrid = (GridView) findViewById(R.id.categoryGrid);
		subcategoryList = (ListView) findViewById(R.id.subcategoryList);
		amountContainer = findViewById(R.id.amountContainer);
		calcGridView = (CalcGridView) findViewById(R.id.calcGridView);

		// If opening the database fails, the error is only printed and dbHelper stays null for
		// every later call.
		try {
			dbHelper = DbHelper.getDbHelper(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		calcGridView.setAmountView((TextView) findViewById(R.id.calcDisplayView));
		calcGridView.setCurrency(CurrencyUtils.getCurrency(this, dbHelper));
		calcGridView.setAmount(intent.getDoubleExtra("amount", 0));

		findViewById(R.id.expenseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategories(true);
			}
		});
		findViewById(R.id.profitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategories(false);
			}
		});
		categoryGrid.setAdapter(new GroupAdapter(categories));
		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showSubcategories(categories.get(position)[0]);
			}
		});
		subcategoryList.setAdapter(new GroupAdapter(subcategories));
		subcategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSubcategoryPicked(subcategories.get(position));
			}
		});

		// Amount-only mode never shows the grid or the list, so the calculator opens at once and
		// uses the subcategory from the extras.
		if (mode == MODE_AMOUNT_ONLY) {
			showAmount();
		} else {
			showCategories(isExpense);
		}
	}

	/**
	 * typeContainer follows the grid because the expense and income buttons belong to the category
	 * step. Invalidating the menu reruns onCreateOptionsMenu, so save appears only on the
	 * calculator step.
	 */
	private void showPage(View page) {
		typeContainer.setVisibility(page == categoryGrid ? View.VISIBLE : View.GONE);
		categoryGrid.setVisibility(page == categoryGrid ? View.VISIBLE : View.GONE);
		subcategoryList.setVisibility(page == subcategoryList ? View.VISIBLE : View.GONE);
		amountContainer.setVisibility(page == amountContainer ? View.VISIBLE : View.GONE);
		supportInvalidateOptionsMenu();
	}

	private void showCategories(boolean expense) {
		isExpense = expense;
		// The root group guid of each type is stored as a system setting, and its children are the
		// categories.
		String rootKey = expense ? SystemSettingsDao.EXPENSE_PARENT_GROUP_ID : SystemSettingsDao.PROFIT_PARENT_GROUP_ID;
		// If reading the setting fails, loadChildren is never reached and the grid keeps its
		// previous rows.
		try {
			loadChildren(new SystemSettingsDao().getSettingValueFromDb(dbHelper, rootKey), categories);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((GroupAdapter) categoryGrid.getAdapter()).notifyDataSetChanged();
		getSupportActionBar().setTitle(getOnGridViewShownTitle(isExpense));
		showPage(categoryGrid);
	}

	private void showSubcategories(String categoryGuid) {
		loadChildren(categoryGuid, subcategories);
		((GroupAdapter) subcategoryList.getAdapter()).notifyDataSetChanged();
		getSupportActionBar().setTitle(getOnSubCategoryViewShownTitle(isExpense));
		showPage(subcategoryList);
	}

	private void showAmount() {
		getSupportActionBar().setTitle(getOnSubCategoryViewShownTitle(isExpense));
		showPage(amountContainer);
	}

	/** Fills list with {guid, name, icon position} of the visible children of parentGuid. */
	private void loadChildren(String parentGuid, ArrayList<String[]> list) {
		// Clearing first means a parent with no visible children ends with an empty list.
		list.clear();
		String nameColumn = LangUtils.getLocalizedNameColumn(dbHelper);
		// Only undeleted, visible children are kept, ordered by the sort order column, with the
		// name column chosen by the user's language.
		Cursor c = groupDao.getCursor(dbHelper, new String[] { GlobalEntityDao.GUID, nameColumn, GroupDao.ICON_POS },
				GroupDao.ID_PARENT_GROUP + " = ? AND " + GlobalEntityDao.GET_NOT_DELETED_ITEMS + " AND " + GroupDao.VISIBLE + " = 1",
				new String[] { String.valueOf(parentGuid) }, null, null, GroupDao.SORT_ORDER, null);
		while (c.moveToNext()) {
			// The icon position is stored as text so that one String[] holds the whole row;
			// GroupAdapter and onSubcategoryPicked parse it back.
			list.add(new String[] { c.getString(0), c.getString(1), String.valueOf(c.getInt(2)) });
		}
		c.close();
	}

	private void onSubcategoryPicked(String[] subcategory) {
		subcategoryGuid = subcategory[0];
		subcategoryName = subcategory[1];
		iconPos = Integer.parseInt(subcategory[2]);
		// In both modes the calculator is never shown, so the amount stays as it came in the
		// extras, or 0 if none was given.
		if (mode == MODE_CATEGORY_CHANGE || mode == MODE_SUBCATEGORY_ONLY) {
			finishWithPicks();
		} else {
			showAmount();
		}
	}

	/** Returns the picks to the caller, or starts the next activity with them. */
	private void finishWithPicks() {
		// Copying the incoming extras first carries through keys this screen never touches, such
		// as startup_tags, mode and next_class; the puts below then override the picked values.
		Intent data = new Intent();
		if (getIntent().getExtras() != null) {
			data.putExtras(getIntent().getExtras());
		}
		data.putExtra("amount", calcGridView.getAmount());
		data.putExtra("is_expense", isExpense);
		data.putExtra("icon_pos", iconPos);
		data.putExtra("subcategory_guid", subcategoryGuid);
		data.putExtra("subcategory_name", subcategoryName);
		// Examples: mode 0 with no next class starts getActivityToBeLaunchedClass(); mode 876 with
		// no next class returns RESULT_OK; any mode with a next class starts that class.
		if (nextClass != null || mode == 0) {
			data.setClass(this, nextClass != null ? nextClass : getActivityToBeLaunchedClass());
			startActivity(data);
		} else {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (amountContainer.getVisibility() == View.VISIBLE) {
			getSupportMenuInflater().inflate(R.menu.save_button_only_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.saveItem) {
			finishWithPicks();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// Up leaves at once with no result, while back steps through the pages in reverse.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The list reloads the grid before showing it. The calculator returns to the list without
		// a reload, so the list still holds the last loaded subcategories. Amount-only mode and
		// the grid step fall through to closing the screen.
		if (subcategoryList.getVisibility() == View.VISIBLE) {
			showCategories(isExpense);
		} else if (amountContainer.getVisibility() == View.VISIBLE && mode != MODE_AMOUNT_ONLY) {
			showPage(subcategoryList);
		} else {
			super.onBackPressed();
		}
	}

	/** Rows of {guid, name, icon position} shown with their icon. */
	private class GroupAdapter extends ArrayAdapter<String[]> {

		public GroupAdapter(ArrayList<String[]> items) {
			super(SelectCategoryAndSubcategoryOrAmountActivity.this, R.layout.select_category_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, so the title and the icon must both be set on
			// every call.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.select_category_item, parent, false);
			String[] item = getItem(position);
			((TextView) view.findViewById(R.id.titleView)).setText(item[1]);
			((ImageView) view.findViewById(R.id.imageView)).setImageDrawable(IconUtils.getIconDrawable(getContext(), Integer.parseInt(item[2])));
			return view;
		}
	}
}
