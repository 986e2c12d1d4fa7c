/*
 * Lets the user set a spending limit on one tag, either for a custom date range or for a month
 * tied to a budget, and stores it as period-budget rows. onCreate loads the non-deleted tags into
 * a one-tag-only pager adapter, reads the amount, old period-budget GUID, tag name and date from
 * the intent extras, and in edit mode fills the fields from the stored period budget. Click
 * handlers open dialogs or child activities, and their results update the shared fields amount,
 * currentPeriod, startDate, endDate and the description text. Each change is redrawn through
 * refreshAmountView or refreshPeriodViewAndCheckboxes. Saving runs in one database transaction,
 * then starts auto-sync, and the activity finishes when sync reports back or when no sync starts.
 */
package pl.calvenix.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import net.simonvt.app.DatePickerDialog;
import net.simonvt.widget.DatePicker;

import org.json.JSONException;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.model.Tag;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;
import pl.calvenix.ui.adapter.AddCashFlowDetailsTagsCustomAdapter;
import pl.calvenix.ui.dialog.PermamentTitleDatePickerDialogWithFixedListener;
import pl.calvenix.ui.view.simple.AddCachFlowDetailsCheckBoxItem;
import pl.calvenix.ui.view.simple.AppendableEditText;
import pl.calvenix.ui.view.simple.OnSizeChangedRelativeLayout;
import pl.calvenix.ui.view.simple.OnSizeChangedViewPager;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.Utils;

/**
 * Activity for setting up a spending limit for a tag
 * 
 */
public class SetupTagLimitDetailsActivity extends SherlockFragmentActivity implements View.OnClickListener, SyncManager.OnSyncListener {

	private TextView amountView, titleView, descriptionTextView, tagsHeader;
	private View startContainer, endContainer, descriptionContainer, periodContainer, tagsViewWrapper;
	private AddCachFlowDetailsCheckBoxItem repeatView;
	/**
	 * periodList is indexed by currentPeriod, and monthsList by Date.getMonth(), which runs from 0
	 * to 11.
	 */
	private CharSequence[] periodList, monthsList;
	private String myCurrency;
	private DbHelper dbHelper;
	private static final int REQ_EDIT_DESCRIPTION = 666;
	/**
	 * The same value is passed as both the mode and the request code in onClick, so
	 * onActivityResult recognises the amount screen by its mode constant.
	 */
	private static final int REQ_AMOUNT_CHANGE = SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY;
	private boolean isExpense = true;
	private AddCashFlowDetailsTagsCustomAdapter tagsAdapter;
	private OnSizeChangedViewPager tagsViewPager;

	private double amount;
	/**
	 * Loaded once in onCreate; onSave maps the checked display strings back to these tags by
	 * localized name.
	 */
	private ArrayList<Tag> tagsList;
	/**
	 * Index into periodList: 0 means a custom start/end range, 1 means a monthly limit linked to a
	 * budget.
	 */
	private int currentPeriod = 0;
	/**
	 * A non-empty value puts the screen in edit mode, and onSave may delete the row with this
	 * GUID.
	 */
	private String oldPeriodBudgetGuid = null;
	private String oldTagName = null;
	private Date startDate;
	private Date endDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_tag_limit_details_activity);

		try {
			dbHelper = DbHelper.getDbHelper(this);
			// Any failure here falls back to CURRENCY_DEFAULT, so the amount label always has a
			// currency suffix.
			myCurrency = CurrencyUtils.getCurrency(this, dbHelper);
		} catch (Exception e) {
			e.printStackTrace();
			myCurrency = CurrencyUtils.CURRENCY_DEFAULT;
		}

		periodList = getResources().getStringArray(R.array.tagLimitPeriods);
		monthsList = getResources().getStringArray(R.array.months);

		titleView = (TextView) findViewById(R.id.dateView);
		amountView = (TextView) findViewById(R.id.amountView);
		tagsHeader = (TextView) findViewById(R.id.tagsHeader);
		tagsViewWrapper = findViewById(R.id.viewPagerWrapper);
		descriptionTextView = (TextView) findViewById(R.id.descriptionView);
		descriptionContainer = findViewById(R.id.descriptionContainer);
		periodContainer = findViewById(R.id.periodContainer);
		startContainer = findViewById(R.id.startContainer);
		endContainer = findViewById(R.id.endContainer);
		repeatView = (AddCachFlowDetailsCheckBoxItem) findViewById(R.id.repeatView);
		AppendableEditText tagsEditText = (AppendableEditText) tagsViewWrapper.findViewById(R.id.tagsEditText);
		tagsViewPager = (OnSizeChangedViewPager) tagsViewWrapper.findViewById(R.id.pager);
		CirclePageIndicator titleIndicator = (CirclePageIndicator) tagsViewWrapper.findViewById(R.id.pagerIndicator);

		TextView startMainText = (TextView) startContainer.findViewById(R.id.mainTextView);
		startMainText.setText(getText(R.string.setup_tag_limit_start));
		TextView endMainText = (TextView) endContainer.findViewById(R.id.mainTextView);
		endMainText.setText(getText(R.string.setup_tag_limit_end));
		TextView periodMainText = (TextView) periodContainer.findViewById(R.id.mainTextView);
		periodMainText.setText(getText(R.string.setup_tag_limit_period));

		repeatView.setMainText(R.string.setup_tag_limit_repeat);

		// Get tags
		try {
			// Names are localized before they reach the adapter, so the adapter reports checked
			// tags as display strings rather than Tag objects.
			tagsList = new TagDao().getObjectsFromDb(dbHelper, GlobalEntityDao.GET_NOT_DELETED_ITEMS);
			ArrayList<String> tagNamesList = new ArrayList<String>();
			for (Tag t : tagsList) {
				tagNamesList.add(LangUtils.getLocalizedName(dbHelper, t.getName()));
			}
			tagsAdapter = new AddCashFlowDetailsTagsCustomAdapter(this, tagsEditText, tagNamesList);
			tagsAdapter.setOneTagOnly(true);
			tagsAdapter.setExpense(isExpense);
			tagsViewPager.setAdapter(tagsAdapter);
			titleIndicator.setViewPager(tagsViewPager);
			// The adapter needs the pager width to lay out its tag items, so it is rebuilt and
			// refreshed on every size change.
			tagsViewPager.setOnSizeChangedListener(new OnSizeChangedRelativeLayout.OnSizeChangedListener() {

				@Override
				public void onSizeChanged(int w, int h, int oldw, int oldh) {
					tagsAdapter.initViewBuilder(w);
					tagsAdapter.refresh();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle(R.string.setup_tag_limit_actionbar_title);

		// Both dates default to now when no "date" extra is passed.
		startDate = new Date();
		endDate = new Date();
		Bundle bdl = this.getIntent().getExtras();
		if (bdl != null) {
			this.amount = bdl.getDouble("amount", 0);
			this.oldPeriodBudgetGuid = bdl.getString("period_budget_guid");
			this.oldTagName = bdl.getString("tag_name");
			Date tempDate = (Date) bdl.getSerializable("date");
			if (tempDate != null) {
				// A passed date in the current month of the current year is replaced by today. Any
				// other date is cloned, so start and end are separate objects and later in-place
				// changes to endDate leave startDate and the caller's Date untouched.
				if (tempDate.getMonth() == new Date().getMonth() && tempDate.getYear() == new Date().getYear()) {
					startDate = new Date();
					endDate = new Date();
				} else {
					startDate = (Date) tempDate.clone();
					endDate = (Date) tempDate.clone();
				}
			}
		} else {
			amount = 0;
		}
		if (!TextUtils.isEmpty(oldPeriodBudgetGuid)) {
			// We are in edit mode
			try {
				PeriodBudget pBud = new PeriodBudgetDao().getByGUID(dbHelper, oldPeriodBudgetGuid);
				if (pBud != null) {
					// This runs after the extras are read, so a stored period budget overrides the
					// amount and dates that came with the intent.
					initWithPeriodBudget(pBud);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Preselects the tag being edited, so the old-tag check in onSave can match it.
		if (!TextUtils.isEmpty(oldTagName)) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(oldTagName);
			tagsAdapter.setSelectedTags(list);
		}

		titleView.setText(R.string.setup_tag_limit_tag_header);
		// setupViews redraws the labels from the final state after any edit-mode load.
		setupListeners();
		setupViews();
	}

	private void initWithPeriodBudget(PeriodBudget pBud) {
		descriptionTextView.setText(pBud.getDescription());
		amount = pBud.getAmount();
		// Monthly limit when linked to a budget, custom date range otherwise
		currentPeriod = (pBud.getBudget() == null || TextUtils.isEmpty(pBud.getBudget().getGUID())) ? 0 : 1;

		repeatView.setChecked(pBud.isRepeatEveryMonth());
		refreshAmountView();
		if (currentPeriod == 0) {
			// Set start date and end date using pBud
			startDate = pBud.getStartDate();
			// In monthly mode endDate keeps the value set in onCreate, because only the start
			// month is shown.
			endDate = pBud.getEndDate();
		} else {
			// Set using budget monthyear
			try {
				// The budget's month-year string becomes startDate; if the lookup or parse throws,
				// startDate keeps its earlier value.
				startDate = DateUtils.parseMontYearDate(new BudgetDao().getByGUID(dbHelper, pBud.getBudget().getGUID()).getMonthYear());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		refreshPeriodViewAndCheckboxes();

	}

	private void setupListeners() {
		amountView.setOnClickListener(this);
		startContainer.setOnClickListener(this);
		periodContainer.setOnClickListener(this);
		descriptionContainer.setOnClickListener(this);
		endContainer.setOnClickListener(this);
	}

	private void setupViews() {
		tagsHeader.setText(R.string.setup_tag_limit_tags_header);
		refreshPeriodViewAndCheckboxes();
		refreshAmountView();
	}

	/**
	 * Returns true only when the whole transaction commits; any exception rolls back every tag
	 * insert, delete and period-budget insert and returns false.
	 */
	private boolean onSave() {
		boolean isOk = false;
		// The user's month-start day decides which budget a monthly limit is linked to.
		int monthStart = UserPrefsDao.getMonthStart(this);
		SQLiteDatabase db = dbHelper.getDb();
		db.beginTransaction();
		try {
			TagDao tagDao = new TagDao();
			PeriodBudgetDao pDao = new PeriodBudgetDao();
			Group expenseGroup = new Group();
			// Tags created below are put into the expense parent group, whose GUID is read from
			// system settings.
			expenseGroup.setGUID(new SystemSettingsDao().getSettingValueFromDb(dbHelper, SystemSettingsDao.EXPENSE_PARENT_GROUP_ID));

			ArrayList<String> selectedTagStrings = tagsAdapter.getCheckedTags();
			ArrayList<Tag> selectedTags = new ArrayList<Tag>();
			boolean isOldEditedTagOnList = false;
			// Each checked string is matched case-insensitively against the localized tag names;
			// for example "food" matches a tag shown as "Food". A string with no match becomes a
			// new tag with the same text for both languages.
			for (String str : selectedTagStrings) {
				boolean wasThere = false;
				Tag tempTag = null;
				for (Tag t : tagsList) {
					if (LangUtils.getLocalizedName(dbHelper, t.getName()).equalsIgnoreCase(str)) {
						wasThere = true;
						tempTag = t;
						break;
					}
				}
				if (!wasThere) {
					Tag t = new Tag();
					t.setGUID(UUID.randomUUID().toString());
					t.setGroup(expenseGroup);
					LocalizedName name = new LocalizedName();
					name.setEn_EN(str);
					name.setPl_PL(str);
					t.setName(name);
					tagDao.insertOrUpdateByGUID(dbHelper, t);
					tempTag = t;
				}
				if (tempTag != null) {
					selectedTags.add(tempTag);
				}
				// If the edited tag is still selected, the old row is deleted so the insert below
				// replaces it. If the tag was changed, the old row is left in place.
				if (str.equalsIgnoreCase(this.oldTagName)) {
					isOldEditedTagOnList = true;
				}
			}
			if (isOldEditedTagOnList) {
				PeriodBudget pBud = pDao.getByGUID(dbHelper, this.oldPeriodBudgetGuid);
				pDao.deleteByGuid(dbHelper, pBud);
			}

			// OK, now create periodBudgets
			for (Tag t : selectedTags) {
				PeriodBudget periodBudget = new PeriodBudget();
				String desc = this.descriptionTextView.getText().toString();
				if (TextUtils.isEmpty(desc)) {
					desc = LangUtils.getLocalizedName(dbHelper, t.getName());
				}
				periodBudget.setDescription(desc);
				// The amount is rounded to the nearest whole number, so 12.5 is stored as 13 and
				// 12.4 as 12.
				periodBudget.setAmount(Math.round(amount));
				periodBudget.setTag(t);
				periodBudget.setGUID(UUID.randomUUID().toString());

				if (currentPeriod == 0) {
					// Custom date range
					periodBudget.setRepeatEveryMonth(false);
					periodBudget.setStartDate(startDate);
					periodBudget.setEndDate(endDate);
					// A custom range is stored with an empty Budget object rather than a linked
					// one.
					periodBudget.setBudget(new Budget());
				} else {
					// Monthly limit linked to the budget of the chosen month
					periodBudget.setRepeatEveryMonth(repeatView.isChecked());
					periodBudget.setStartDate(null);
					periodBudget.setEndDate(null);
					// A monthly limit has no dates of its own and is linked to the budget for
					// startDate's month, found using monthStart.
					periodBudget.setBudget(new BudgetDao().getBudgetByMonth(dbHelper, startDate, monthStart));
				}

				pDao.insert(dbHelper, periodBudget);
			}
			isOk = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		return isOk;
	}

	private void showNoTagsSelectedMessage() {
		Toast.makeText(this, R.string.setup_tag_limit_toast_message_no_tags, Toast.LENGTH_LONG).show();
	}

	private void refreshAmountView() {
		this.amountView.setText(Utils.formatDouble(amount) + " " + myCurrency);
	}

	private void refreshPeriodViewAndCheckboxes() {
		((TextView) periodContainer.findViewById(R.id.secondTextView)).setText(periodList[currentPeriod].toString());
		if (currentPeriod == 1) {
			// Disable endContainer and enable repeatView
			endContainer.setEnabled(false);
			endContainer.setVisibility(View.GONE);
			// The start row shows only the month and year, for example monthsList[2] followed by
			// ", " and the year for a March date.
			String text = this.monthsList[startDate.getMonth()] + ", " + DateUtils.formatDateForYearOnly(startDate);
			((TextView) startContainer.findViewById(R.id.secondTextView)).setText(text);
			repeatView.setVisibility(View.VISIBLE);
		} else {
			// Enable endContainer and disable repeatView
			endContainer.setEnabled(true);
			endContainer.setVisibility(View.VISIBLE);
			// Moves endDate forward in place to match startDate, so a custom range never ends
			// before it starts.
			if (startDate.after(endDate))
				endDate.setTime(startDate.getTime());
			((TextView) startContainer.findViewById(R.id.secondTextView)).setText(DateUtils.formatDate(startDate));
			((TextView) endContainer.findViewById(R.id.secondTextView)).setText(DateUtils.formatDate(endDate));
			repeatView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.save_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * True only in monthly mode, where the start picker hides the day field.
	 */
	private boolean shouldShowDateWithoutDay() {
		if (this.currentPeriod == 1)
			return true;
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		if (item.getItemId() == R.id.saveItem) {
			// The checked-tag list is refreshed first; if it is empty, a toast is shown and
			// nothing is saved.
			tagsAdapter.recheckTagsFromText();
			if (tagsAdapter.getCheckedTags().size() == 0)
				showNoTagsSelectedMessage();
			else if (!onSave()) {
				Utils.showError(this);
			} else {
				// The result is set before sync starts, so the caller sees success even though
				// finishing waits for the sync callbacks.
				setResult(RESULT_OK);
				try {
					SyncManager sm = new SyncManager(this);
					sm.setOnSyncListener(this);
					// A false return means no sync was started and no callback will come, so the
					// activity finishes here; otherwise onSyncSuccess or onSyncFailed finishes it.
					if (!sm.startAutoSyncAsync(false)) {
						//There is no auto-sync, force-end activity
						endMisery();
					}
				} catch (Exception e) {
					e.printStackTrace();
					//Something wrong happened, force-end activity
					endMisery();
				}
			}
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void endMisery() {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Leaves without saving, and the result stays at its default.
		finish();
	}

	private void removeFocusFromTags() {
		// Moving focus to the amount view takes it away from the tag text field before a dialog or
		// child screen opens.
		amountView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		removeFocusFromTags();
		// Clicks are routed by comparing view identity with the stored containers.
		if (v == amountView) {
			Intent intent = new Intent(SetupTagLimitDetailsActivity.this, CategoryLimitAmountAndSubcategoryActivity.class);
			SelectCategoryAndSubcategoryOrAmountActivity.fillIntentForActivity(intent, REQ_AMOUNT_CHANGE, null, amount);
			startActivityForResult(intent, REQ_AMOUNT_CHANGE);
		}
		// Date
		else if (v == startContainer) {
			showStartdateDialogPicker();
		}
		// Period value (currentPeriod)
		else if (v == periodContainer) {
			showPeriodDialog();
		}
		// Description
		else if (v == descriptionContainer) {
			Intent intent = new Intent(SetupTagLimitDetailsActivity.this, AddCashFlowDetailsEditDescriptionActivity.class);
			intent.putExtra("description", this.descriptionTextView.getText().toString());
			startActivityForResult(intent, REQ_EDIT_DESCRIPTION);
		}
		// Date2
		else if (v == endContainer) {
			showEndDateDialogPicker();
		}
	}

	private void showPeriodDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.setup_tag_limit_period_dialog_header));
		// The current period is preselected; picking an item stores its index, redraws the rows
		// and closes the dialog.
		builder.setSingleChoiceItems(this.periodList, this.currentPeriod, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				currentPeriod = item;
				refreshPeriodViewAndCheckboxes();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	private void showEndDateDialogPicker() {
		Calendar tempCal = new GregorianCalendar();
		// The picker opens on the current endDate.
		tempCal.setTime(endDate);

		PermamentTitleDatePickerDialogWithFixedListener dateDlg = new PermamentTitleDatePickerDialogWithFixedListener(this,
				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The new end date is midnight of the chosen day, in the default time
						// zone.
						SetupTagLimitDetailsActivity.this.endDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						refreshPeriodViewAndCheckboxes();
					}
				}, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH));

		// Days before startDate cannot be picked, which keeps the range ordered from this side.
		dateDlg.getDatePicker().setMinDate(startDate.getTime());
		dateDlg.setPermanentTitle(R.string.setup_tag_limit_end_date_dialog_header);
		dateDlg.setCanceledOnTouchOutside(true);
		dateDlg.show();
	}

	private void showStartdateDialogPicker() {
		Calendar tempCal = new GregorianCalendar();
		// The picker opens on the current startDate and has no minimum date;
		// refreshPeriodViewAndCheckboxes moves endDate forward if needed.
		tempCal.setTime(startDate);

		PermamentTitleDatePickerDialogWithFixedListener dateDlg = new PermamentTitleDatePickerDialogWithFixedListener(this,
				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						SetupTagLimitDetailsActivity.this.startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						refreshPeriodViewAndCheckboxes();
					}
				}, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH));

		// In monthly mode only the month and year can be picked.
		dateDlg.hideDay(this.shouldShowDateWithoutDay());
		dateDlg.setPermanentTitle(R.string.setup_tag_limit_start_date_dialog_header);
		dateDlg.setCanceledOnTouchOutside(true);
		dateDlg.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled child screens leave the amount and description unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_AMOUNT_CHANGE:
				// A missing extra resets the amount to 0.
				amount = data.getDoubleExtra("amount", 0);
				refreshAmountView();
				break;
			case REQ_EDIT_DESCRIPTION:
				String desc = data.getExtras().getString("description");
				// A null description is shown as empty text, so onSave falls back to the tag name.
				descriptionTextView.setText((desc == null) ? "" : desc);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSyncSuccess() {
		// The screen closes whether sync succeeds or fails, because the data was already saved
		// locally.
		endMisery();
	}

	@Override
	public void onSyncFailed() {
		endMisery();
	}

}
