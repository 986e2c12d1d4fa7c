/*
 * Builds the form that adds a new cash flow entry or edits a stored one, and writes the result to
 * the local database. Edit mode applies when the hosting activity's intent carries "edit_guid".
 * onCreateView loads the edited record and wires the views and the tag pager; onViewCreated then
 * fills the fragment's fields either from that record or from the launch intent, and setUpViews
 * redraws every row from those fields. Repeat, stop-repeating and remind choices are kept as
 * positions in string arrays and become model enums and an end date only in onSave. Save and
 * delete each run in one database transaction. A save is followed by an auto sync, and then, as
 * after a delete, the history for the insert date's month is shown and the activity finishes.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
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
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.CashFlow.RemindPeriod;
import pl.calvenix.model.CashFlow.RemindTypes;
import pl.calvenix.model.CashFlow.RepeatPeriod;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.model.Tag;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.ui.activity.AddCashFlowDetailsEditDescriptionActivity;
import pl.calvenix.ui.activity.AddCashflowActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;
import pl.calvenix.ui.adapter.AddCashFlowDetailsTagsCustomAdapter;
import pl.calvenix.ui.dialog.PermamentTitleDatePickerDialogWithFixedListener;
import pl.calvenix.ui.view.simple.AddCachFlowDetailsCheckBoxDescItem;
import pl.calvenix.ui.view.simple.AppendableEditText;
import pl.calvenix.ui.view.simple.OnSizeChangedRelativeLayout;
import pl.calvenix.ui.view.simple.OnSizeChangedViewPager;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.Utils;

/**
 * Registers itself as the click listener for the form rows, as the checked-change listener for the
 * two edit-mode radio buttons, and as the sync listener once a save succeeds.
 */
public class AddCashflowDetailsFragment extends SherlockFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SyncManager.OnSyncListener {

    /**
     * Request code for the description editor. onActivityResult matches it to copy the returned
     * "description" extra into the description row.
     */
    public static final int REQ_EDIT_DESCRIPTION = 123;
    /**
     * The three stop-repeating codes double as positions in stopRepeatingTypeList.
     * showStopRepeatingDialog switches on the tapped list position with these values, and
     * refreshStopRepeatingAfterText reads the label at STOP_REPEATING_NEVER, so they must follow
     * the order of R.array.stopRepeatingTypes.
     */
    private static final int STOP_REPEATING_NEVER = 0;
    private static final int STOP_REPEATING_DATE = 1;
    private static final int STOP_REPEATING_TIMES = 2;
    /**
     * Delete modes passed to onDelete. showDeleteOptionsDialog maps list positions 0, 1 and 2 to
     * ONLY_THIS, THIS_AND_NEXT and ALL; showDeleteItemDialog always uses ALL.
     */
    private final int DELETE_TYPE_ALL = 123;
    private final int DELETE_TYPE_ONLY_THIS = 124;
    private final int DELETE_TYPE_THIS_AND_NEXT = 125;
    /**
     * In edit mode this holds the magnitude only (setUpForEditing takes Math.abs). onSave applies
     * the sign from isExpense, storing -amount for an expense.
     */
    private double amount;
    /**
     * setUpViews draws the category icon only when this is zero or more.
     */
    private int iconPos;
    private boolean isExpense;
    private String subCategoryGuid;
    private String subCategoryName;
    private TextView dateView;
    private TextView amountView;
    private View categoryContainer;
    private TextView subCategoryTextView;
    private ImageView categoryIconView;
    private TextView tagsHeader;
    private View tagsViewWrapper;
    private OnSizeChangedViewPager tagsViewPager;
    private TextView repeatTextView;
    private TextView stopRepeatingTextView;
    private TextView remindTextView;
    private TextView descriptionTextView;
    private View descriptionContainer;
    private View repeatCashflowContainer;
    private View stopRepeatingCashflowContainer;
    private View remindContainer;
    private AddCashFlowDetailsTagsCustomAdapter tagsAdapter;
    private ArrayList<Tag> tagsList;
    /**
     * Falls back to CurrencyUtils.CURRENCY_DEFAULT when the database lookup in onCreateView
     * throws.
     */
    private String myCurrency;
    private AddCachFlowDetailsCheckBoxDescItem payAutomaticallyView;
    /**
     * Position in repeatPeriodList. 0 means no repeat, and 1 to 4 stand for day, week, month and
     * year in setCurrentRepeatPerdiodFromRealRepeatPeriod, onSave and getCurrentEndDate. Those
     * three mappings must stay in step.
     */
    private int currentRepeatPeriod = 0;
    /**
     * Number of occurrences used by STOP_REPEATING_TIMES. The times dialog accepts only 1 to 999,
     * and getCurrentEndDate adds currentQuantity - 1 periods to insertDate.
     */
    private int currentQuantity = 12;
    private CharSequence[] repeatPeriodList;
    /**
     * Date of the entry being added, or of the occurrence being edited. In edit mode it starts as
     * the same object as instanceDate, and only the date picker replaces it with a new one.
     */
    private Date insertDate;
    private TextView repeatMainTextView;
    /**
     * Position in remindPeriodList. getCurrentRemindPeriod and getCurrentRemindCount turn it into
     * the stored period and count, and refreshRemindText forces it back to 0 whenever the remind
     * row is disabled.
     */
    private int currentRemindPeriod = 0;
    private CharSequence[] remindPeriodList;
    private CharSequence[] stopRepeatingTypeList;
    private int currentStopRepeatingType = STOP_REPEATING_NEVER;
    /**
     * End date used while the stop type is STOP_REPEATING_DATE. When adding, it is preset to one
     * year after the insert date, but it only counts once the user picks the date option.
     */
    private Date stopAfterDate;
    private DbHelper dbHelper;
    /**
     * Non-null means edit mode. It comes from the "edit_guid" intent extra.
     */
    private String editedCashflowGuid = null;
    private CashFlow editedCashflow = null;
    private View editionTypeContainer;
    private RadioButton editCashflowRadio;
    private RadioButton editInstanceRadio;
    private CharSequence[] deleteTypeList;
    private int currentDeleteOptionType;
    /**
     * Occurrence date passed as "instance_date" when editing. onDelete and onSave use it to
     * exclude the occurrence or to end the series. It is never set when adding.
     */
    private Date instanceDate;
    /**
     * Repeat position of the stored record, captured once in setUpForEditing. It stays 0 when
     * adding.
     */
    private int oldRepeatPeriod;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. Every field lookup below is done on this view before it is
        // returned.
        View view = inflater.inflate(R.layout.add_cashflow_details_fragment, null);
        
        // If any of these steps throws, the currency falls back to the default and editedCashflow
        // stays null even when editedCashflowGuid is set. setUpForEditing then fails inside its
        // catch block, shows an error and finishes the activity.
        try {
            dbHelper = DbHelper.getDbHelper(getActivity());
            myCurrency = CurrencyUtils.getCurrency(getActivity(), dbHelper);
            
            //jesli ma guida to znaczy ze edytujemy, jak nie ma to dodajemy
            editedCashflowGuid = getActivity().getIntent().getStringExtra("edit_guid");
            if (editedCashflowGuid != null) {
                editedCashflow = new CashFlowDao(new TagDao()).getByGUID(dbHelper, editedCashflowGuid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            myCurrency = CurrencyUtils.CURRENCY_DEFAULT;
        }
        
        // Needed so onCreateOptionsMenu is called to add the save and delete actions.
        setHasOptionsMenu(true);
        // The fragment stores choices as indexes into these arrays. Reordering a resource array
        // changes the meaning of every index that the switch statements below rely on.
        repeatPeriodList = getResources().getStringArray(R.array.repeatPeriods);
        stopRepeatingTypeList = getResources().getStringArray(R.array.stopRepeatingTypes);
        remindPeriodList = getResources().getStringArray(R.array.remindPeriods);
        deleteTypeList = getResources().getStringArray(R.array.deleteCashflowArray);

        dateView = (TextView) view.findViewById(R.id.dateView);
        amountView = (TextView) view.findViewById(R.id.amountView);
        subCategoryTextView = (TextView) view.findViewById(R.id.subCategoryTextView);
        categoryIconView = (ImageView) view.findViewById(R.id.categoryIconView);
        descriptionTextView = (TextView) view.findViewById(R.id.descriptionView);
        editCashflowRadio = (RadioButton) view.findViewById(R.id.editCashflowRadio);
        editInstanceRadio = (RadioButton) view.findViewById(R.id.editInstanceRadio);

        editionTypeContainer = view.findViewById(R.id.editionTypeContainer);
        categoryContainer = view.findViewById(R.id.categoryContainer);
        descriptionContainer = view.findViewById(R.id.descriptionContainer);
        repeatCashflowContainer = view.findViewById(R.id.repeatCashflowContainer);
        stopRepeatingCashflowContainer = view.findViewById(R.id.stopRepeatingCashflowContainer);
        remindContainer = view.findViewById(R.id.remindContainer);

        // Starts disabled; refreshStopRepeatingContainer enables it once a repeat period other
        // than 0 is chosen.
        stopRepeatingCashflowContainer.setEnabled(false);
        // The repeat, stop-repeating and remind rows share one layout with mainTextView and
        // secondTextView. The second view always shows the current choice.
        repeatTextView = (TextView) repeatCashflowContainer.findViewById(R.id.secondTextView);
        stopRepeatingTextView = (TextView) stopRepeatingCashflowContainer.findViewById(R.id.secondTextView);
        remindTextView = (TextView) remindContainer.findViewById(R.id.secondTextView);

        tagsHeader = (TextView) view.findViewById(R.id.tagsHeader);
        tagsViewWrapper = view.findViewById(R.id.viewPagerWrapper);
        AppendableEditText tagsEditText = (AppendableEditText) tagsViewWrapper.findViewById(R.id.tagsEditText);
        tagsViewPager = (OnSizeChangedViewPager) tagsViewWrapper.findViewById(R.id.pager);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) tagsViewWrapper.findViewById(R.id.pagerIndicator);

        repeatMainTextView = (TextView) repeatCashflowContainer.findViewById(R.id.mainTextView);
        ((TextView) stopRepeatingCashflowContainer.findViewById(R.id.mainTextView)).setText(getText(R.string.add_cashflow_details_stop_repeating_title));
        ((TextView) remindContainer.findViewById(R.id.mainTextView)).setText(getText(R.string.add_cashflow_details_remind_title));
        payAutomaticallyView = (AddCachFlowDetailsCheckBoxDescItem) view.findViewById(R.id.payAutomaticallyView);
        // Listeners are attached before onViewCreated checks a radio button, so that setChecked
        // call already runs onCheckedChanged.
        initClickListeners();
        
        // The expense flag must be known here, before the tag adapter is built, because
        // getTagsList picks the expense or the profit tag group from it.
        if (editedCashflow != null) { //edytowanie - bierzemy z obiektu edytowanego
            isExpense = (editedCashflow.getAmount() < 0);
        } else {
            //dodawanie
            isExpense = (getActivity().getIntent().getBooleanExtra("is_expense", false));
        }

        try {
            // getTagsList also fills the tagsList field, which onSave later uses to match checked
            // tag names to existing Tag objects.
            tagsAdapter = new AddCashFlowDetailsTagsCustomAdapter(getActivity(), tagsEditText, getTagsList());
            tagsAdapter.setViewPager(tagsViewPager);
            tagsViewPager.setAdapter(tagsAdapter);
            titleIndicator.setViewPager(tagsViewPager);

            // The pager's view builder depends on its width, so it is rebuilt and refreshed only
            // when the width changes. A change in height alone does nothing.
            tagsViewPager.setOnSizeChangedListener(new OnSizeChangedRelativeLayout.OnSizeChangedListener() {
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    //changed
                    if (oldw!=w) {
                        //we need to change the view builder -> this will be done after the resize
                        tagsAdapter.initViewBuilder(w);
                        tagsAdapter.refresh();
                    } 
                }
            });
        } catch (JSONException e) {
            // Failures while building the tag pager are only logged, and the view is still
            // returned.
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return view;
    }

    /**
     * Reads the expense or profit parent group GUID from system settings and loads the tags of
     * that group that are not marked deleted. It stores the Tag objects in tagsList and returns
     * their localized names in the same order. Database errors propagate, and every caller catches
     * them.
     */
    private ArrayList<String> getTagsList() throws Exception {
        //odpytac baze danych o odpowiednia grupe
        String groupGuid = new SystemSettingsDao().getSettingValueFromDb(dbHelper, isExpense ? SystemSettingsDao.EXPENSE_PARENT_GROUP_ID : SystemSettingsDao.PROFIT_PARENT_GROUP_ID);
        
        // The group GUID is inserted into the WHERE text between double quotes and combined with
        // the shared not-deleted condition.
        String WHERE = GlobalEntityDao.GET_NOT_DELETED_ITEMS + " AND " + "tags_table" + "." + "id_group" + " = \"" + groupGuid + "\"";
        tagsList = new TagDao().getObjectsFromDb(dbHelper, WHERE);
        
        ArrayList<String> tagNamesList = new ArrayList<String>();
        for (Tag t : tagsList) {
            tagNamesList.add(LangUtils.getLocalizedName(dbHelper, t.getName()));
        }
        
        return tagNamesList;
    }

    private void initClickListeners() {
        dateView.setOnClickListener(this);
        amountView.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        descriptionContainer.setOnClickListener(this);
        repeatCashflowContainer.setOnClickListener(this);
        stopRepeatingCashflowContainer.setOnClickListener(this);
        remindContainer.setOnClickListener(this);

        editCashflowRadio.setOnCheckedChangeListener(this);
        editInstanceRadio.setOnCheckedChangeListener(this);
    }

    /**
     * Runs after onCreateView, so every view and tagsAdapter already exist when the fields are
     * filled here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //wrzucamy juz cokolwiek - wiemy ze view jest juz skonczone
        super.onViewCreated(view, savedInstanceState);
        payAutomaticallyView.setMainText(R.string.add_cashflow_details_pay_automatically);
        payAutomaticallyView.setDescriptionText(R.string.add_cashflow_details_pay_automatically_desc);
        // Checked by default; in edit mode setUpForEditing replaces this with the stored value.
        payAutomaticallyView.setChecked(true);

        // After the stored values are loaded, a single entry selects whole-record editing and a
        // repeating one selects single-occurrence editing. The check fires onCheckedChanged, which
        // adjusts the repeat rows before setUpViews draws them.
        if (editedCashflowGuid != null) { //edycja, w przeciwnym razie dodawanie
            setUpForEditing();
            
            if (isSingleCashflow()) {
                editCashflowRadio.setChecked(true);
            } else {
                editInstanceRadio.setChecked(true);
            }
        } else {
            //dodawanie
            editionTypeContainer.setVisibility(View.GONE);
            // When adding, the entry is dated now and the stop date defaults to the same day one
            // year later. The stop type still stays STOP_REPEATING_NEVER.
            insertDate = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(insertDate);
            calendar.add(Calendar.YEAR, 1);
            stopAfterDate = calendar.getTime();
            // Copies amount, expense flag, category and preset tags from the intent that opened
            // the activity.
            refreshDataFromIntent(getActivity().getIntent(), 878);
        }

        // Draws every row from the fields set above, in both modes.
        setUpViews();
    }

    /**
     * Copies the stored record into the form fields. Any exception shows an error and finishes the
     * activity.
     */
    private void setUpForEditing() {
        try {
            // The subcategory group is reloaded by GUID to get its icon position and localized
            // name.
            Group group = new GroupDao().getByGUID(dbHelper, editedCashflow.getGroup().getGUID());
            amount = Math.abs(editedCashflow.getAmount());
            isExpense = (editedCashflow.getAmount() < 0);
            iconPos = group.getIconPos();
            subCategoryGuid = group.getGUID();
            subCategoryName = LangUtils.getLocalizedName(dbHelper, group.getName());
            // A stored end date means the series stops on a date; a null one means it never stops.
            stopAfterDate = editedCashflow.getEndDate();
            
            instanceDate = (Date) getActivity().getIntent().getSerializableExtra("instance_date");
            // The header shows the tapped occurrence's date, not the series start.
            insertDate = instanceDate;
            
            if (stopAfterDate != null) {
                currentStopRepeatingType = STOP_REPEATING_DATE;
            } else {
                currentStopRepeatingType = STOP_REPEATING_NEVER;
            }
            
            // This local list shadows the tagsList field. The field keeps the full list of the
            // group's tags, which onSave needs.
            ArrayList<Tag> tagsList = editedCashflow.getTags();
            ArrayList<String> tagsStringList = new ArrayList<String>();
            
            for (Tag tag : tagsList) {
                tagsStringList.add(LangUtils.getLocalizedName(dbHelper, tag.getName()));
            }
            
            tagsAdapter.setExpense(isExpense);
            tagsAdapter.setSelectedTags(tagsStringList);
            
            descriptionTextView.setText(editedCashflow.getDescription());
            
            // okresowosc
            setCurrentRepeatPerdiodFromRealRepeatPeriod(editedCashflow.getRepeatPeriod());
            oldRepeatPeriod = currentRepeatPeriod;
            
            if (isSingleCashflow()) {
                editionTypeContainer.setVisibility(View.GONE);
            }
            
            //okres przypomnienia
            for (currentRemindPeriod = remindPeriodList.length - 1; currentRemindPeriod > 0; --currentRemindPeriod) {
                if (getCurrentRemindPeriod() == editedCashflow.getRemindPeriod() && getCurrentRemindCount() == editedCashflow.getRemindCount()) {
                    break;
                }
            }

            // Restored here, although the stop type is set only to DATE or NEVER, so a stored
            // count is not displayed.
            currentQuantity = editedCashflow.getRepeatCount();
            
            payAutomaticallyView.setChecked(editedCashflow.isPayAutomatically());
        } catch (Exception ex) {
            Utils.showError(getActivity());
            getActivity().finish();
            ex.printStackTrace();
        }
    }

    /**
     * Depends only on the repeat period the record had when loaded. Changing the repeat choice on
     * the form does not change the default radio button or the delete dialog offered.
     */
    private boolean isSingleCashflow() {
        return oldRepeatPeriod==0;
    }

    /**
     * Reads the amount, category and tags chosen in the picker. Request MODE_AMOUNT_ONLY is the amount picker
     * and carries only the amount, so the other fields keep their values. The amount defaults to 0
     * when it is missing.
     */
    private void refreshDataFromIntent(Intent intent, int requestCode) {
        amount = intent.getDoubleExtra("amount", 0L);

        if (requestCode != SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY) { //z edycji kwoty przychodzi tylko kwota
            // Only full category results carry the expense flag, icon and subcategory. The
            // amount-only picker leaves them untouched.
            isExpense = (intent.getBooleanExtra("is_expense", false));
            iconPos = intent.getIntExtra("icon_pos", 0);
            subCategoryGuid = intent.getStringExtra("subcategory_guid");
            subCategoryName = intent.getStringExtra("subcategory_name");

            // Expense and profit tags come from different groups, so the adapter's list is
            // reloaded after the flag is read. A failed reload is only logged.
            tagsAdapter.setExpense(isExpense);
            try {
                tagsAdapter.setTagList(getTagsList());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "startup_tags" is a comma-separated list. For example, "food, lunch" selects "food"
            // and "lunch" after trimming. A null or empty value leaves the selection as it was.
            String tags = intent.getStringExtra("startup_tags");

            if (!TextUtils.isEmpty(tags)) {
                String[] tab = tags.split(",");

                ArrayList<String> tagStringList = new ArrayList<String>();
                for (String s: tab) {
                    tagStringList.add(s.trim());
                }

                tagsAdapter.setSelectedTags(tagStringList);
            }
        }
    }

    /**
     * Redraws the whole form from the fields. It runs once from onViewCreated and again after each
     * category or amount result.
     */
    private void setUpViews() {
        // Title, amount colour, tag header and repeat title all follow isExpense.
        getSherlockActivity().getSupportActionBar().setTitle(isExpense ? R.string.add_cashflow_details_title_expense : R.string.add_cashflow_details_title_profit);
        amountView.setTextColor(getResources().getColor(isExpense ? R.color.orange_D2 : R.color.green_51));
        amountView.setText(Utils.formatDouble(amount) + " " + myCurrency);

        // A null name keeps whatever text the row already shows.
        if (subCategoryName != null) {
            subCategoryTextView.setText(subCategoryName);
        }

        tagsHeader.setText(isExpense ? R.string.add_cashflow_details_tags_header_expense : R.string.add_cashflow_details_tags_header_profit);
        tagsAdapter.refresh();
        repeatMainTextView.setText(isExpense ? R.string.add_cashflow_details_repeat_title_expense : R.string.add_cashflow_details_repeat_title_profit);

        if (iconPos >= 0) {
            categoryIconView.setImageDrawable(IconUtils.getIconDrawable(getActivity(), iconPos));
        }

        // Each refresh below also calls refreshRemindText, which can reset currentRemindPeriod to
        // 0. That is why the remind label is drawn after the repeat and stop values are settled.
        showHideFormsBelowRepeat();
        refreshRepeatText();
        refreshStopRepeatingAfterText();
        refreshRemindText();
        refreshStopRepeatingContainer();
        
        dateView.setText(DateUtils.formatDateForHeader(insertDate));
    }

    /**
     * Editing one occurrence treats it as non-repeating. The repeat position is forced to 0 and
     * its row is locked, which also disables the stop-repeating row, so onSave then stores a
     * single entry.
     */
    private void setupViewForInstanceEditing() {
        currentRepeatPeriod = 0;
        repeatCashflowContainer.setEnabled(false);
        refreshRepeatText();
        refreshStopRepeatingContainer();
    }

    /**
     * Restores the stored repeat period and unlocks its row. The stop type is rebuilt only from
     * whether stopAfterDate is set, so a count-based stop is shown as never.
     */
    private void setupViewForCashflowEditing() {
        setCurrentRepeatPerdiodFromRealRepeatPeriod(editedCashflow.getRepeatPeriod());
        repeatCashflowContainer.setEnabled(true);
        refreshRepeatText();
        currentStopRepeatingType = stopAfterDate==null?STOP_REPEATING_NEVER:STOP_REPEATING_DATE;
        refreshStopRepeatingContainer();
    }

    /**
     * Maps the stored enum to a repeat list position. Any other value leaves currentRepeatPeriod
     * unchanged.
     */
    private void setCurrentRepeatPerdiodFromRealRepeatPeriod(RepeatPeriod rp) {
        if (rp == RepeatPeriod.never) {
            currentRepeatPeriod = 0;
        } else if (rp == RepeatPeriod.day) {
            currentRepeatPeriod = 1;
        } else if (rp == RepeatPeriod.week) {
            currentRepeatPeriod = 2;
        } else if (rp == RepeatPeriod.month) {
            currentRepeatPeriod = 3;
        } else if (rp == RepeatPeriod.year) {
            currentRepeatPeriod = 4;
        }
    }

    /**
     * Amount and category both open AddCashflowActivity in a different picker mode. The mode is
     * also passed as the request code so onActivityResult can route the result to
     * refreshDataFromIntent.
     */
    public void onClick(View v) {
        // Runs before every action so the tag text field loses focus first.
        removeFocusFromTags();
        if (v == amountView) {
            Intent intent = new Intent(getActivity(), AddCashflowActivity.class);
            SelectCategoryAndSubcategoryOrAmountActivity.fillIntentForActivity(intent, SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY, null, amount, iconPos, true);
            startActivityForResult(intent, SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY);
        } else if (v == repeatCashflowContainer) {
            showRepeatDialog();
        } else if (v == remindContainer) {
            showRemindDialog();
        } else if (v == stopRepeatingCashflowContainer) {
            showStopRepeatingDialog();
        } else if (v == descriptionContainer) {
            Intent intent = new Intent(getActivity(), AddCashFlowDetailsEditDescriptionActivity.class);
            intent.putExtra("description", descriptionTextView.getText().toString());
            startActivityForResult(intent, REQ_EDIT_DESCRIPTION);
        } else if (v == categoryContainer) {
            Intent intent = new Intent(getActivity(), AddCashflowActivity.class);
            SelectCategoryAndSubcategoryOrAmountActivity.fillIntentForActivity(intent, SelectCategoryAndSubcategoryOrAmountActivity.MODE_CATEGORY_CHANGE, null, amount, iconPos, isExpense);
            startActivityForResult(intent, SelectCategoryAndSubcategoryOrAmountActivity.MODE_CATEGORY_CHANGE);
        } else if (v == dateView) {
            showInsertDateDialogPicker();
        }
    }

    /**
     * Moves focus to the amount view, which takes it away from the tag input.
     */
    private void removeFocusFromTags() {
        amountView.requestFocus();
    }

    private void showInsertDateDialogPicker() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picked day is built in the default time zone at midnight, so a picked day
                // other than today moves the entry into the past or the future. That changes which
                // rows showHideFormsBelowRepeat shows.
                insertDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                dateView.setText(DateUtils.formatDateForHeader(insertDate));
                showHideFormsBelowRepeat();
                refreshRemindText();
                // A stop date earlier than the new insert date is moved up to it. For example,
                // moving the insert date past the stop date makes both dates the same day.
                if (stopAfterDate != null) {
                    if (insertDate.getTime() > stopAfterDate.getTime()) {
                        // A new Date object, so the edited cashflow's own end date is left as it was.
                        stopAfterDate = new Date(insertDate.getTime());
                        refreshStopRepeatingAfterText();
                    }
                }
            }
        };

        // The picker opens on the current insert date.
        Calendar tempCal = new GregorianCalendar();
        tempCal.setTime(insertDate);

        PermamentTitleDatePickerDialogWithFixedListener dateDlg = new PermamentTitleDatePickerDialogWithFixedListener(getActivity(), listener, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH));
        dateDlg.setPermanentTitle(isExpense ? R.string.add_cashflow_details_cashflow_insert_date_expense_dialog_header : R.string.add_cashflow_details_cashflow_insert_date_profit_dialog_header);
        dateDlg.setCanceledOnTouchOutside(true);
        dateDlg.show();
    }

    private void showRepeatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(isExpense ? R.string.add_cashflow_details_repeat_title_expense : R.string.add_cashflow_details_repeat_title_profit);
        // Any pick resets the stop type to never, so an end chosen for the previous period does
        // not carry over. The stop and remind rows are then re-evaluated for the new period.
        builder.setSingleChoiceItems(repeatPeriodList, currentRepeatPeriod, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                currentStopRepeatingType = STOP_REPEATING_NEVER;
                currentRepeatPeriod = item;
                showHideFormsBelowRepeat();
                refreshStopRepeatingContainer();
                refreshRepeatText();

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Enabled when the insert date lies in the future, when the entry repeats with no end, or when
     * its end date lies in the future. A one-off entry dated today or earlier leaves it disabled.
     */
    private void refreshPayAutomatically() {
        Date currentEndDate = getCurrentEndDate();
        payAutomaticallyView.setEnabled(insertDate.after(new Date()) || (currentEndDate == null && currentRepeatPeriod != 0) || ((currentEndDate != null) && currentEndDate.after(new Date())));
    }

    private void showRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_cashflow_details_remind_dialog_header));
        // The dialog preselects the current position, and the tap updates the label and closes it.
        // refreshRemindText may still force the position back to 0.
        builder.setSingleChoiceItems(remindPeriodList, currentRemindPeriod, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                currentRemindPeriod = item;
                refreshRemindText();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    
    private void showStopRepeatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
        builder.setTitle(getString(R.string.add_cashflow_details_stop_repeating_dialog_header));
        // The never option is applied at once. The date and times options open a second dialog and
        // change the type only when that dialog is confirmed, so cancelling keeps the old type.
        builder.setSingleChoiceItems(stopRepeatingTypeList, currentStopRepeatingType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                switch (item) {
                    case STOP_REPEATING_NEVER:
                        currentStopRepeatingType = STOP_REPEATING_NEVER;
                        refreshStopRepeatingAfterText();
                    break;
                    case STOP_REPEATING_DATE:
                        showStopRepeatingDateDialog();
                    break;
                    case STOP_REPEATING_TIMES:
                        showStopRepeatingTimesDialog();
                    break;
                }
            }
        });
    
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void showStopRepeatingTimesDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.add_cashflow_details_stop_repeating_after_times_dialog_message);

        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The value is set now and again once the field is attached. The posted run also opens the
        // keyboard and puts the cursor after the last digit.
        editText.post(new Runnable() { 

            public void run() { 
                editText.setText("" + currentQuantity);
                Utils.showKeyboard(getActivity(), editText);
                Utils.setSelectionAfterLastLetter(editText);
            } 
        });
        editText.setText(String.valueOf(currentQuantity));
        Utils.setSelectionAfterLastLetter(editText);
        alert.setView(editText);

        alert.setPositiveButton(R.string.add_cashflow_details_stop_repeating_after_times_dialog_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Unparsable input falls back to 12, so confirming "abc" sets 12 occurrences. A
                // parsed value outside 1 to 999, such as 0, is ignored and the previous setting
                // stays.
                int tempInt = 12;
                try {
                    tempInt = Integer.parseInt(editText.getText().toString());
                } catch (Exception ignored) { }

                if(tempInt >= 1 && tempInt < 1000) {
                    currentQuantity = tempInt;
                    currentStopRepeatingType = STOP_REPEATING_TIMES;
                    refreshStopRepeatingAfterText();
                }

            }
        });

        alert.setNegativeButton(R.string.add_cashflow_details_stop_repeating_after_times_dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    private void showStopRepeatingDateDialog() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                stopAfterDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                currentStopRepeatingType = STOP_REPEATING_DATE;
                refreshStopRepeatingAfterText();
            }
        };

        // The picker opens on the stored stop date, or on today if none is set.
        Calendar tempCal = new GregorianCalendar();
        if (stopAfterDate != null) {
            tempCal.setTime(stopAfterDate);
        }


        PermamentTitleDatePickerDialogWithFixedListener dateDlg = new PermamentTitleDatePickerDialogWithFixedListener(getActivity(), listener, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH));
        dateDlg.setPermanentTitle(R.string.add_cashflow_details_stop_repeating_dialog_header);
        dateDlg.setCanceledOnTouchOutside(true);
        // The insert date is the earliest choice, so the stop date can't come before the first
        // occurrence.
        dateDlg.getDatePicker().setMinDate(insertDate.getTime());
        dateDlg.show();
    }

    private void refreshRepeatText() {
        // Indexes repeatPeriodList directly, so currentRepeatPeriod must be a valid position in
        // that array.
        repeatTextView.setText(repeatPeriodList[currentRepeatPeriod]);
        refreshRemindText();
    }

    /**
     * Builds the stop label: the formatted date, a pluralized count from
     * R.plurals.repeating_times, or the never label from the list.
     */
    private void refreshStopRepeatingAfterText() {
        refreshRemindText();
        String str = "";
        switch (currentStopRepeatingType) {
            case STOP_REPEATING_DATE:
                str = DateUtils.formatDate(stopAfterDate);
            break;
            case STOP_REPEATING_TIMES:
                str = getResources().getQuantityString(R.plurals.repeating_times, currentQuantity, currentQuantity);
            break;
            case STOP_REPEATING_NEVER:
                str = stopRepeatingTypeList[STOP_REPEATING_NEVER].toString();
            break;
        }
        stopRepeatingTextView.setText(str);
    }

    /**
     * The stop row is enabled only for a repeating entry. The stop label is then redrawn either
     * way.
     */
    private void refreshStopRepeatingContainer() {
        refreshRemindText();
        if (currentRepeatPeriod != 0) {
            stopRepeatingCashflowContainer.setEnabled(true);
        } else {
            stopRepeatingCashflowContainer.setEnabled(false);
        }
        refreshStopRepeatingAfterText();
    }

    /**
     * The stop row appears only for a repeating entry. The remind and pay-automatically rows
     * appear when the entry repeats or is dated in the future.
     */
    private void showHideFormsBelowRepeat() {
        boolean isRepeatEnabled = (currentRepeatPeriod != 0);
        boolean isInsertDateInFuture;

        Date now = new Date();

        if (now.before(insertDate)) {
            isInsertDateInFuture = true;

        } else {
            isInsertDateInFuture = false;

        }
        stopRepeatingCashflowContainer.setVisibility(isRepeatEnabled ? View.VISIBLE : View.GONE);
        remindContainer.setVisibility((isRepeatEnabled || isInsertDateInFuture) ? View.VISIBLE : View.GONE);
        payAutomaticallyView.setVisibility((isRepeatEnabled || isInsertDateInFuture) ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides whether reminders still make sense. The remind row is disabled and reset to never
     * when the entry has an end or does not repeat, the insert date is not in the future, and
     * there is no end date after now. For example, a one-off entry dated yesterday is disabled,
     * and a repeating entry without an end stays enabled.
     */
    private void refreshRemindText() {
        refreshPayAutomatically();
        boolean disableRemindPeriodContainer = false;
        
        Date currentEndDate = getCurrentEndDate();
        if (currentEndDate != null || currentRepeatPeriod == 0) {
            Date now = new Date();
            if (now.before(insertDate)) {
                disableRemindPeriodContainer = false;
            } else {
                if (currentEndDate == null || !currentEndDate.after(new Date())) {
                    disableRemindPeriodContainer = true;
                }
            }
        } else {
            disableRemindPeriodContainer = false;
        }
        
        if (disableRemindPeriodContainer) {
            remindContainer.setEnabled(false);
            currentRemindPeriod = 0;
        } else {
            remindContainer.setEnabled(true);
        }
        
        // Indexes remindPeriodList, so the position must be valid for that array.
        remindTextView.setText(remindPeriodList[currentRemindPeriod]);
        
        if ((currentRemindPeriod != 0) && (currentRepeatPeriod != 0)) {
        }
    }
    
    private void showDeleteOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(isExpense ? R.string.add_cashflow_details_delete_dialog_title_expense : R.string.add_cashflow_details_delete_dialog_title_profit);
        
        // Position 0 is "only this" and 1 is "this and next", matching the cases below. Position
        // 2, all, is never preselected.
        int initialSelection = 0;
        if (editInstanceRadio.isChecked()) {
            initialSelection = 0;
        } else {
            initialSelection = 1;
        }
        
        // Seeded to match the preselected item, because no click event fires if the user confirms
        // without tapping one.
        currentDeleteOptionType = editInstanceRadio.isChecked() ? DELETE_TYPE_ONLY_THIS : DELETE_TYPE_THIS_AND_NEXT;
        builder.setSingleChoiceItems(deleteTypeList, initialSelection , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        currentDeleteOptionType = DELETE_TYPE_ONLY_THIS;
                    break;
                    case 1:
                        currentDeleteOptionType = DELETE_TYPE_THIS_AND_NEXT;
                    break;
                    case 2:
                        currentDeleteOptionType = DELETE_TYPE_ALL;
                    break;
                }
            }
        });
        
        // After a delete attempt the history screen opens and the activity finishes, even when an
        // error was shown.
        builder.setPositiveButton(R.string.generic_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!onDelete(currentDeleteOptionType)) {  
                    Utils.showError(getActivity());
                } 
               
                showUpdatedHistoryFragment();
            } 
            });  

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    
    /**
     * Runs the chosen delete inside one transaction and returns true only when every step
     * finished. If an exception is thrown, setTransactionSuccessful is skipped, so endTransaction
     * rolls the changes back.
     */
    private boolean onDelete(int type) {
        boolean isOk = false;
        
        SQLiteDatabase db = dbHelper.getDb();
        db.beginTransaction();
        try {
            CashFlowDao cashFlowDao = new CashFlowDao(new TagDao());
         
            switch (type) {
                case DELETE_TYPE_ALL:
                    
                    cashFlowDao.deleteByGuid(dbHelper, editedCashflow);
                break;
                case DELETE_TYPE_ONLY_THIS:
                    // Only this occurrence: its date is added to the record's excluded dates, and
                    // the record is updated.
                    if (editedCashflow != null) {
                        editedCashflow.getExcludedDates().add(instanceDate);
                        cashFlowDao.updateByGuid(dbHelper, editedCashflow);
                    }
                    
                    
                break;
                case DELETE_TYPE_THIS_AND_NEXT:
                    // This and next: the series now ends the day before the occurrence, and paid
                    // dates from the occurrence on are dropped. For an occurrence on day D, the
                    // end becomes D minus one, and only paid dates before D remain.
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(instanceDate);
                    
                    cal.add(Calendar.DATE, -1);
                    
                    editedCashflow.setEndDate(cal.getTime());
                    
                    //usunac zaplacone od tej (w tym tej) daty
                    ArrayList<Date> newPaidDates = new ArrayList<Date>();
                    for (Date d : editedCashflow.getPaidDates()) {
                        if (d.before(instanceDate)) {
                            newPaidDates.add(d);
                        }
                    }
                    
                    editedCashflow.setPaidDates(newPaidDates);
                    
                    cashFlowDao.updateByGuid(dbHelper, editedCashflow);
                break;
            }
            
            db.setTransactionSuccessful();
            isOk = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return isOk;
    }

    /**
     * Always inserts a new CashFlow under a fresh GUID, even when editing. The edited record is
     * then ended, trimmed or deleted so the new one takes over from insertDate. The whole sequence
     * shares one transaction, and the method returns true only if it commits.
     */
    private boolean onSave() {
        boolean isOk = false;
        
        SQLiteDatabase db = dbHelper.getDb();
        db.beginTransaction();
        try {
            TagDao tagDao = new TagDao();
            CashFlowDao cashFlowDao = new CashFlowDao(tagDao);
            
            CashFlow cashFlow = new CashFlow();
            Group subCategoryGroup = new Group();
            subCategoryGroup.setGUID(subCategoryGuid);
            
            SystemSettingsDao systemSettingsDao = new SystemSettingsDao();
            Group mainGroup = new Group();
            mainGroup.setGUID(systemSettingsDao.getSettingValueFromDb(dbHelper, isExpense ? SystemSettingsDao.EXPENSE_PARENT_GROUP_ID : SystemSettingsDao.PROFIT_PARENT_GROUP_ID));
            
            // Each checked tag name is matched, ignoring case, against the localized names in
            // tagsList. A name with no match becomes a new Tag in the parent group, with the same
            // text in both languages, and is written inside this transaction.
            ArrayList<String> selectedTagStrings = tagsAdapter.getCheckedTags();
            ArrayList<Tag> selectedTags = new ArrayList<Tag>();

            for (String str : selectedTagStrings) {
                //czy to juz jest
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
                    //tworzenie tagu
                    Tag t = new Tag();
                    t.setGUID(UUID.randomUUID().toString());
                    t.setGroup(mainGroup);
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
            }
            
            cashFlow.setTags(selectedTags);
            // Stores the sign: an expense of 25 is saved as -25, a profit of 25 as 25.
            cashFlow.setAmount(isExpense ? -amount : amount);
            cashFlow.setInsertDate(insertDate);
            cashFlow.setGroup(subCategoryGroup);
            cashFlow.setGUID(UUID.randomUUID().toString());
            cashFlow.setDescription(descriptionTextView.getText().toString());
            
            // Position 0, or any position not listed, is stored as never.
            RepeatPeriod repeatPeriod = RepeatPeriod.never;
            switch (currentRepeatPeriod) {
                case 1:
                    repeatPeriod = RepeatPeriod.day;
                break;
                case 2:
                    repeatPeriod = RepeatPeriod.week;
                break;
                case 3:
                    repeatPeriod = RepeatPeriod.month;
                break;
                case 4:
                    repeatPeriod = RepeatPeriod.year;
                break;
            }
            
            cashFlow.setRepeatCount(1); //na razie bez tego

            cashFlow.setRepeatPeriod(repeatPeriod);
            
            // Remind count and period come from the same position, and a notification remind type
            // is added only when the period is not never.
            cashFlow.setRemindCount(getCurrentRemindCount());
            
            cashFlow.setRemindPeriod(getCurrentRemindPeriod());
            // Null when the entry never stops. For a count-based stop, it is the date of the last
            // occurrence computed by getCurrentEndDate.
            cashFlow.setEndDate(getCurrentEndDate());

            ArrayList<String> remindTypeList = new ArrayList<String>();
            if (getCurrentRemindPeriod() != RemindPeriod.never) {
                remindTypeList.add(RemindTypes.notification.name());
            }
            
            cashFlow.setRemindType(remindTypeList);
            cashFlow.setPayAutomatically(payAutomaticallyView.isChecked());
             

            cashFlow.setCreateDate(new Date());
            
            //==== EDYTOWANIE
            if (editedCashflow != null) {
                // The old record stops producing an entry on the new insert date.
                editedCashflow.getExcludedDates().add(insertDate); //na tej dacie
                
                // Compares references. insertDate is the same object as instanceDate until the
                // date picker replaces it, so the original occurrence is excluded as well only
                // after a new date was picked.
                if (insertDate != instanceDate) { // wyrzucenie starego - bo mialo zmieniona date
                    editedCashflow.getExcludedDates().add(instanceDate); 
                }
                
                boolean shouldCreateNewRepeatingCashflow = false;
                // A repeating new record takes over the series, so the old one ends the day before
                // it. For example, a new series from day D ends the old one on D minus one.
                if (currentRepeatPeriod!=0) {
                    shouldCreateNewRepeatingCashflow = true;
                }
                
                //ten stary edytowany
                Calendar cal = new GregorianCalendar();
                cal.setTime(insertDate);
                
                cal.add(Calendar.DATE, -1);
                
                if (shouldCreateNewRepeatingCashflow) {
                    editedCashflow.setEndDate(cal.getTime());
                }
                
                //usunac zaplacone od tej (w tym tej) daty
                ArrayList<Date> newPaidDates = new ArrayList<Date>();
                for (Date d : editedCashflow.getPaidDates()) {
                    if (! shouldCreateNewRepeatingCashflow) {
                        if (!d.equals(instanceDate) && !d.equals(insertDate)) {
                            newPaidDates.add(d);
                        }
                    } else {
                        if (d.before(insertDate)) {
                            newPaidDates.add(d);
                        }
                    }
                }
            
                editedCashflow.setPaidDates(newPaidDates);
                
                //jesli edytowany zaczyna sie w nowej dacie - niszczymy go
                if (editedCashflow.getInsertDate().equals(insertDate)) {
                    cashFlowDao.deleteByGuid(dbHelper, editedCashflow);
                } else {
                    cashFlowDao.updateByGuid(dbHelper, editedCashflow);
                }
            }
            
            cashFlow.setExcludedDates(new ArrayList<Date>()); //na razie bez
            
            //tworzenie plannedDates
            cashFlow.setPlannedDates(CashFlowDao.generatePlannedDates(cashFlow));
            
            ArrayList<Date> paidDates = new ArrayList<Date>();
            for (Date d : cashFlow.getPlannedDates()) {
                if (d.before(new Date())) {
                    paidDates.add(d);
                }
            }
            cashFlow.setPaidDates(paidDates);

            cashFlowDao.setSkipGeneratingPlannedDates(true); //tworzymy samemu
            cashFlowDao.insertOrUpdateByGUID(dbHelper, cashFlow);
            isOk = true;
            
            db.setTransactionSuccessful();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        
        return isOk;
    }

    /**
     * Count half of the remind table. Positions 1 to 5 pair with getCurrentRemindPeriod as week
     * x1, day x3, day x2, day x1 and day x0, and position 0 pairs never with 1. The pairs for 1 to
     * 5 differ, which setUpForEditing's reverse search depends on.
     */
    private int getCurrentRemindCount() {
        int remindCount = 1;
        switch (currentRemindPeriod) {
            case 1:
                 remindCount = 1;
            break;
            case 2:
                 remindCount = 3;
            break;
            case 3:
                 remindCount = 2;
            break;
            case 4:
                 remindCount = 1;
            break;
            case 5:
                 remindCount = 0;
            break;
        }

        return remindCount;
    }

    /**
     * Period half of the remind table. Any position outside 0 to 5 falls back to never.
     */
    private RemindPeriod getCurrentRemindPeriod() {
        RemindPeriod remindPeriod = RemindPeriod.never;
        switch (currentRemindPeriod) {
            case 0://nigdy
                remindPeriod = RemindPeriod.never;
            break;
            case 1:
                 remindPeriod = RemindPeriod.week;
            break;
            case 2:
                 remindPeriod = RemindPeriod.day;
            break;
            case 3:
                 remindPeriod = RemindPeriod.day;
            break;
            case 4:
                 remindPeriod = RemindPeriod.day;
            break;
            case 5:
                 remindPeriod = RemindPeriod.day;
            break;
        }

        return remindPeriod;
    }

    /**
     * Converts the stop choice into an end date: stopAfterDate for DATE and null for NEVER. For
     * TIMES it is insertDate plus currentQuantity - 1 repeat periods, so 12 monthly payments end
     * 11 months after the insert date. With no repeat period, TIMES returns insertDate itself.
     */
    private Date getCurrentEndDate() {
        Date stopDate = null;
        int calendarRepeatTypeField = -1;

        switch (currentRepeatPeriod) {
            case 1:
                calendarRepeatTypeField = Calendar.DATE;
            break;
            case 2:
                calendarRepeatTypeField = Calendar.WEEK_OF_YEAR;
            break;
            case 3:
                calendarRepeatTypeField = Calendar.MONTH;
            break;
            case 4:
                calendarRepeatTypeField = Calendar.YEAR;
            break;
        }

        switch (currentStopRepeatingType) {
            case STOP_REPEATING_DATE:
                stopDate = stopAfterDate;
            break;
            case STOP_REPEATING_NEVER:
                stopDate = null;
            break;
            case STOP_REPEATING_TIMES:
                Calendar cal = new GregorianCalendar();
                cal.setTime(insertDate);
                if (calendarRepeatTypeField != -1) {
                    cal.add(calendarRepeatTypeField, currentQuantity - 1);
                }

                stopDate = cal.getTime();
            break;
        }
        
        return stopDate;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete action is shown only in edit mode.
        inflater.inflate(R.menu.add_cach_flow_details_activity_menu, menu);
        //ukryc jesli dodawanie
        menu.findItem(R.id.deleteItem).setVisible((editedCashflow != null));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        if (item.getItemId() == R.id.saveItem) {
            // Typed tag text is turned into checked tags before onSave reads getCheckedTags. A
            // failed save shows a toast and keeps the form open; a successful one starts a sync.
            tagsAdapter.recheckTagsFromText();
            if (!onSave()) {
                Toast.makeText(getActivity(), "Could not add cashflow", Toast.LENGTH_LONG).show();
            } else {
            	syncNewDataWithServer();
            }
        } else {
            if (item.getItemId() == R.id.deleteItem) {
                // A repeating record gets the per-occurrence delete options; otherwise everything
                // is deleted after a confirmation.
                if (editedCashflow != null) { //edytowanie - pokaz opcje
                    if (!isSingleCashflow()) {
                        showDeleteOptionsDialog();
                    } else {
                        showDeleteItemDialog();
                    }
                } else {
                    showDeleteItemDialog();
                }
            }

            // Any item other than save is passed to the superclass, and its result is returned.
            // Save always reports itself as handled.
            isHandled = super.onOptionsItemSelected(item);
        }
        
        return isHandled;
    }

    private void syncNewDataWithServer() {
        try {
            SyncManager sm = new SyncManager(getActivity());
            sm.setOnSyncListener(this);

            // When no sync is started, the history is shown at once. Otherwise onSyncSuccess or
            // onSyncFailed does it, and an exception here is only logged.
            if (!sm.startAutoSyncAsync(false)) {
                showUpdatedHistoryFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdatedHistoryFragment() {
        // The month shown is computed from insertDate and the user's configured month start day.
        // The activity then finishes.
        int monthStart = UserPrefsDao.getMonthStart(getActivity());
        MainActivity.showHistoryStatsFragment(getActivity(), DateUtils.getMonthYearForDate(insertDate, monthStart));
        getActivity().finish();
    }

    private void showDeleteItemDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(isExpense ? R.string.add_cashflow_details_delete_dialog_title_expense : R.string.add_cashflow_details_delete_dialog_title_profit);
        alert.setMessage(isExpense ? R.string.add_cashflow_details_delete_dialog_text_expense : R.string.add_cashflow_details_delete_dialog_text_profit);

        alert.setPositiveButton(R.string.generic_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming deletes the whole record, and the history opens whether or not an
                // error was shown.
                if (!onDelete(DELETE_TYPE_ALL)) {  
                    Utils.showError(getActivity());
                } 
               
                showUpdatedHistoryFragment();
            }
        });

        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. A null description becomes an empty string,
        // and picker results reread the intent and redraw the whole form.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQ_EDIT_DESCRIPTION:
                String desc = data.getExtras().getString("description");
                descriptionTextView.setText(desc != null ? desc : "");
                break;
            case SelectCategoryAndSubcategoryOrAmountActivity.MODE_CATEGORY_CHANGE:
                refreshDataFromIntent(data, SelectCategoryAndSubcategoryOrAmountActivity.MODE_CATEGORY_CHANGE);
                setUpViews();
                break;
            case SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY:
                refreshDataFromIntent(data, SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY);
                setUpViews();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button acts. The uncheck event of the other button is ignored.
        if (buttonView == editCashflowRadio && isChecked) {
            setupViewForCashflowEditing();
        } else if (buttonView == editInstanceRadio && isChecked) {
            setupViewForInstanceEditing();
        }
    }

    @Override
    public void onSyncSuccess() {
        showUpdatedHistoryFragment();
    }

    @Override
    public void onSyncFailed() {
        showUpdatedHistoryFragment();
    }
}
