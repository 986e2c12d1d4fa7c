/*
 * Shows spending limits for categories and tags as a sectioned list. Each row shows the limit, the
 * amount spent, what is left or how far it is over, and a bar comparing spending with how far the
 * shown month has gone. Tapping a non-footer row opens the cash-flow history for that category or
 * tag, passing the date given to setCurrentDate. A long press records the row as selected, redraws
 * the list so the row is highlighted, and offers edit or delete in a dialog. Edit hands a prepared
 * intent to the listener, while delete removes the budget in a transaction, asks the listener to
 * reload and drops the item from its section.
 */
package pl.calvenix.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.model.Group;
import pl.calvenix.model.GroupBudget;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.ui.activity.CashFlowsCategoryHistoryActivity;
import pl.calvenix.ui.activity.SetupCategoryLimitDetailsActivity;
import pl.calvenix.ui.activity.SetupTagLimitDetailsActivity;
import pl.calvenix.ui.fragment.LimitsListFragment.SectionHeader;
import pl.calvenix.ui.fragment.LimitsListFragment.SectionItem;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionAdapter;
import pl.calvenix.ui.view.LimitBarView;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.SpannableUtils;
import pl.calvenix.util.Utils;

public class LimitsListAdapter extends SectionAdapter<SectionHeader, SectionItem, Void> {

    private Context mContext;
    private DbHelper dbHelper;
    /**
     * May be null; every call through it is guarded, so without a listener edits do nothing and
     * deletes skip the reload.
     */
    LimitListAdapterListener listener;
    private String myCurrencyString;
    /**
     * Pair of (sectionId, positionInSection) for the row whose context menu is open, or null when
     * no menu is open; setItemView gives that row a different background.
     */
    private Pair<Integer, Integer> selectedItemInSection;
    /**
     * Reused on every row bind to read today's day of month, instead of creating a Calendar per
     * row.
     */
    private final Calendar calendar;
    /**
     * Month being shown; it is passed as the "date" extra on every intent built here and drives
     * the bar's date progress, so it should be set before rows are bound or clicked.
     */
    private Date currentDate;

    public interface LimitListAdapterListener {
        public void onReloadData();

        public void onStartCategoryLimitActivity(Intent intent);

        public void onStartTagLimitActivity(Intent intent);
    }

    public LimitsListAdapter(Context context, DbHelper dbHelper, LimitListAdapterListener listener, String myCurrencyString) {
        super(context);

        this.mContext = context;
        this.dbHelper = dbHelper;
        this.myCurrencyString = myCurrencyString;
        this.listener = listener;
        calendar = Calendar.getInstance();
    }

    public void setCurrentDate(Date d) {
        currentDate = d;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    @Override
    public View createHeaderView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.cash_flows_history_list_header_view, null);
    }

    @Override
    public void setHeaderView(View view, SectionHeader sHeader, int sectionId) {
        TextView titleView = (TextView)view.findViewById(R.id.textView);
        // Headers carry only a string resource id for their title.
        titleView.setText(sHeader.titleResId);
    }

    // sprawdza, czy kategoria itemu jest bezposrednio pod glowna grupa wydatkow
    private boolean isFullCategory(SectionItem item) {
        boolean isIt = false;
        try {
            // Compares the GUID of the expense root group, read from system settings, with the
            // parent of the item's group; any exception, including a null parent group or parent
            // GUID, is printed and the result stays false.
            String expenseGuid = new SystemSettingsDao().getSettingValueFromDb(dbHelper, SystemSettingsDao.EXPENSE_PARENT_GROUP_ID);
            Group g = new GroupDao().getByGUID(dbHelper, item.categoryOrTagGuid);
            if (g != null && g.getParentGroup().getGUID().equals(expenseGuid))
                isIt = true;
        } catch (Exception ex) {
            isIt = false;
            ex.printStackTrace();
        }
        return isIt;
    }

    @Override
    public void onSectionItemClick(SectionItem item, int position, int sectionId) {
        // Category rows open the history with is_full_category, tag rows open it with is_tag set,
        // and footer rows ignore clicks.
        if (item.isCategoryLimit == true && item.isFooter == false) {
            Intent intent = new Intent(getContext(), CashFlowsCategoryHistoryActivity.class);
            intent.putExtra("guid", item.categoryOrTagGuid);
            intent.putExtra("date", currentDate);
            intent.putExtra("name", item.name);
            intent.putExtra("is_full_category", isFullCategory(item));
            mContext.startActivity(intent);
        } else if (item.isCategoryLimit == false && item.isFooter == false) {
            Intent intent = new Intent(getContext(), CashFlowsCategoryHistoryActivity.class);
            intent.putExtra("guid", item.categoryOrTagGuid);
            intent.putExtra("date", currentDate);
            intent.putExtra("name", item.name);
            intent.putExtra("is_tag", true);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected View createNewItemView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.limits_list_item_view, null);
    }

    @Override
    protected void setItemView(View view, final SectionItem item, final int positionInSection, Section<SectionHeader, SectionItem, Void> section, final int sectionId) {
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        TextView nameView = (TextView) view.findViewById(R.id.titleView);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameView.getLayoutParams();

        // Footer rows get no context menu; the listener is cleared so a view earlier bound to a
        // normal row does not keep that row's long-press menu.
        if (!item.isFooter) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showContextMenuForItem(item, positionInSection, sectionId);
                    return true;
                }
            });
        } else {
            view.setOnLongClickListener(null);
        }

        int resid = 0;
        // The row matching the open context menu gets the highlighted background, and every other
        // row gets the normal selector, which also resets a view that was highlighted earlier.
        if (selectedItemInSection != null && selectedItemInSection.first.intValue() == sectionId && selectedItemInSection.second.intValue() == positionInSection) {
            resid = R.drawable.list_item_with_paper_separator_list_bg_e3;
        } else {
            resid = R.drawable.list_item_with_paper_separator_white_sel;
        }

        view.setBackgroundResource(resid);

        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        TextView amountView = (TextView) view.findViewById(R.id.amountView);
        TextView spentView = (TextView) view.findViewById(R.id.spentView);
        TextView aboveLimitView = (TextView) view.findViewById(R.id.aboveLimitView);
        LimitBarView limitBarView = (LimitBarView) view.findViewById(R.id.limitBarView);

        boolean isAboveLimit = false;

        // Over the limit only when spending is strictly greater; spending exactly equal to the
        // limit shows 0 left to spend.
        if (item.amount > item.limit) {
            isAboveLimit = true;
        }

        titleView.setText(item.name);
        // The difference is shown without its sign and the label tells which way it goes: limit
        // 500 and spent 620 show 120 in orange with "over limit", while spent 380 shows 120 with
        // "to spend".
        CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(item.limit - item.amount), myCurrencyString);
        Utils.setTextColorToBlackOrOrange(amountView, isAboveLimit);

        String youSpendText = getContext().getString(R.string.limits_list_item_view_you_spend);
        // The spent amount is cast to int, so fractions are dropped rather than rounded, e.g. 99.9
        // shows as 99.
        spentView.setText(SpannableUtils.formatWithSpans(youSpendText, String.valueOf((int)item.amount) + " " + myCurrencyString, new StyleSpan(Typeface.BOLD)));

        aboveLimitView.setText(isAboveLimit ? R.string.limits_list_item_view_over_limit : R.string.limits_list_item_view_to_spend);
        aboveLimitView.setTypeface(isAboveLimit ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        if (item.isFooter) {
            // Footers replace the background chosen above and hide the bar, so the selection
            // highlight never applies to them.
            view.setBackgroundResource(R.drawable.list_item_with_paper_separator);
            limitBarView.setVisibility(View.GONE);
        } else {
            limitBarView.setVisibility(View.VISIBLE);
            limitBarView.setAmountAndLimit(item.amount, item.limit);
            // A past month is full and a future one empty; in the current month today's date
            // gives the progress, e.g. the 15th of a 30-day month gives 0.5.
            int monthStart = UserPrefsDao.getMonthStart(getContext());
            int monthsAway = DateUtils.monthsBetweenDatesDate(DateUtils.getCurrentMonthYear(monthStart), currentDate, monthStart);
            calendar.setTime(new Date());
            double daysProgress = monthsAway < 0 ? 1 : monthsAway > 0 ? 0 : (double) calendar.get(Calendar.DAY_OF_MONTH) / calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            limitBarView.setDateProgress(daysProgress);
        }

        // The name view's layout params are changed in place, so both branches must set the
        // left-align rule explicitly, or a reused view keeps the previous row's layout.
        if (sectionId == 0 && item.isCategoryLimit && !item.isFooter) {
            // nie wyrownuj name_view do lewej krawedzi rodzica, pokaz ikone
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            nameView.setLayoutParams(params);
            imageView.setVisibility(View.VISIBLE);
            IconUtils.setImageViewImage(imageView, getContext(), item.iconPos);
        } else {
            //wyrownaj name_view do lewej krawedzi rodzica, schowaj ikone
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameView.setLayoutParams(params);
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createFooterView(Context context) {
        // No separate footer views are made; footer rows come through as items flagged isFooter.
        return null;
    }

    @Override
    public void setFooterView(View view, Void sFooter, int sectionId) {
    }

    /**
     * Pokazuje menu kontekstowe dla itemu listy
     * @param item
     * @param positionInSection
     * @param sectionId
     */
    private void showContextMenuForItem(final SectionItem item, final int positionInSection, final int sectionId) {
        // Item index 0 of the dialog array edits and index 1 deletes; any other index does
        // nothing.
        AlertDialog dialog =  new AlertDialog.Builder(getContext())
            .setItems(R.array.limitsDialogItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichbutton) {
                    switch (whichbutton) {
                    case 0:
                        editLimit(item, positionInSection, sectionId);
                        break;
                    case 1:
                        deleteLimit(item, positionInSection, sectionId);
                        dialog.dismiss();
                        break;
                    }
                }
            }).create();
        // However the dialog closes, the selection is cleared and the list redrawn to remove the
        // highlight; after a delete this redraw also shows the removed row gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedItemInSection = null;
                notifyDataSetChanged();
            }
        });
        // Selection is set and the list redrawn before showing the dialog, so the row stays
        // highlighted while the menu is open.
        selectedItemInSection = new Pair<Integer, Integer>(sectionId, positionInSection);
        notifyDataSetChanged();
        dialog.show();
    }

    private void deleteLimit(SectionItem item, int positionInSection, int sectionId) {
        // The budget delete and the listener's reload run inside one transaction. If anything
        // throws, the error is printed, the transaction is rolled back and the item stays in its
        // section; on success the in-memory item is removed before the commit.
        SQLiteDatabase db = dbHelper.getDb();
        db.beginTransaction();
        try {
            if (item.isCategoryLimit) {
                GroupBudgetDao gDao = new GroupBudgetDao();
                GroupBudget gBud = gDao.getByGUID(dbHelper, item.groupOrPeriodBudgetGuid);
                gDao.deleteByGuid(dbHelper, gBud);
            } else {
                PeriodBudgetDao pDao = new PeriodBudgetDao();
                PeriodBudget pBud = pDao.getByGUID(dbHelper, item.groupOrPeriodBudgetGuid);
                pDao.deleteByGuid(dbHelper, pBud);
            }

            if (listener != null) {
                listener.onReloadData();
            }

            db.setTransactionSuccessful();

            // No redraw happens here; the list refreshes when the dialog is dismissed right after
            // this call returns.
            sectionList.get(sectionId).remove(positionInSection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private void editLimit(SectionItem item, int positionInSection, int sectionId) {
        // Category limits go to the category setup screen with the current limit, icon,
        // subcategory GUID and name. Tag limits go to the tag setup screen with the tag name and
        // the period budget GUID. Both carry currentDate, and neither is started without a
        // listener.
        if (item.isCategoryLimit) {
            Intent intent = new Intent(mContext, SetupCategoryLimitDetailsActivity.class);

            Bundle bdl = new Bundle();
            bdl.putDouble("amount", item.limit);
            bdl.putBoolean("is_expense", true);
            bdl.putInt("icon_pos", item.iconPos);
            bdl.putString("subcategory_guid", item.categoryOrTagGuid);
            bdl.putString("subcategory_name", item.name);
            bdl.putSerializable("date", currentDate);

            intent.putExtras(bdl);

            if (listener != null) {
                listener.onStartCategoryLimitActivity(intent);
            }

        } else {
            Intent intent = new Intent(mContext, SetupTagLimitDetailsActivity.class);

            Bundle bdl = new Bundle();
            bdl.putString("tag_name", item.name);
            bdl.putString("period_budget_guid", item.groupOrPeriodBudgetGuid);
            bdl.putSerializable("date", currentDate);

            intent.putExtras(bdl);

            if (listener != null) {
                listener.onStartTagLimitActivity(intent);
            }
        }
    }
}
