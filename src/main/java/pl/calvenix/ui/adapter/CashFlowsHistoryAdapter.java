/*
 * Binds a sectioned history list of cash flows, where each section has a header showing its date,
 * one row per cash flow and a footer showing a total. Tapping a row opens
 * AddCashflowDetailsActivity with the row's guid and the section's header date. A confirmation
 * dialog offers to edit that same instance or to remove it. Removal changes the database inside a
 * transaction and then trims the in-memory sectionList. While the dialog is open,
 * selectedItemInSection marks the row so setItemView paints it with a different background, and
 * dismissing the dialog clears the mark and redraws.
 */
package pl.calvenix.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.CashFlow.RepeatPeriod;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.fragment.CashFlowsHistoryFragment;
import pl.calvenix.ui.fragment.CashFlowsHistoryFragment.SectionFooter;
import pl.calvenix.ui.fragment.CashFlowsHistoryFragment.SectionHeader;
import pl.calvenix.ui.fragment.CashFlowsHistoryFragment.SectionItem;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionAdapter;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.Utils;

public class CashFlowsHistoryAdapter extends
		SectionAdapter<SectionHeader, SectionItem, SectionFooter> {

	private final Context myContext;
	private final DbHelper dbHelper;
	private final String myCurrencyString;
	/**
	 * Section id and in-section position of the row under an open dialog, or null when no row is
	 * marked; it is set and cleared only by showDeleteItemDialog and its dismiss listener.
	 */
	private Pair<Integer, Integer> selectedItemInSection;

	public CashFlowsHistoryAdapter(Context context, DbHelper dbHelper,
			String currencyString) {
		super(context, true);
		myContext = context;
		this.dbHelper = dbHelper;
		myCurrencyString = currencyString;
	}

	@Override
	public void onSectionItemClick(CashFlowsHistoryFragment.SectionItem item,
			int position, int sectionId) {
		// sectionId indexes sectionList directly, and that section's header date becomes the
		// instance date, so a repeating cash flow is edited for the occurrence shown on that day.
		Section<SectionHeader, SectionItem, SectionFooter> section = sectionList
				.get(sectionId);
		showAddCashflowDetailsActivity(item, section.getHeader().date);
	}

	private void showAddCashflowDetailsActivity(SectionItem item,
			Date instanceDate) {
		// The activity gets the guid under "edit_guid" and the Date, as a Serializable, under
		// "instance_date"; the receiving side must read the same keys.
		Intent intent = new Intent(myContext, AddCashflowDetailsActivity.class);
		intent.putExtra("edit_guid",
				item.guid);
		intent.putExtra("instance_date",
				instanceDate);
		myContext.startActivity(intent);
	}

	@Override
	protected View createNewItemView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_history_list_item_view, null);
	}

	@Override
	protected void setItemView(View v, SectionItem sItem,
			int positionInSection, Section<SectionHeader, SectionItem, SectionFooter> section,
			int sectionId) {
		TextView titleView = (TextView) v.findViewById(R.id.titleView);
		ImageView repeatView = (ImageView) v.findViewById(R.id.repeatView);
		TextView amountView = (TextView) v.findViewById(R.id.amountView);
		TextView tagsView = (TextView) v.findViewById(R.id.tagsView);
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
		tagsView.setText(sItem.tags);
		IconUtils.setImageViewImage(imageView, getContext(), sItem.iconPos);
		titleView.setText(sItem.name);
		repeatView.setVisibility(sItem.isRepeated ? View.VISIBLE : View.GONE);
		// Only the magnitude is printed and the sign is carried by the colour flag amount < 0 on
		// the next line, so an amount of -25 shows as 25 with the negative styling.
		CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(sItem.amount), myCurrencyString);
		Utils.setAmountColorGreenBlack(myContext, amountView, sItem.amount < 0);
		// The Pair holds boxed Integers that unbox against the int arguments, so the comparison is
		// by value. Views are recycled, so the else branch must reset the background of a row that
		// was highlighted earlier.
		if(selectedItemInSection != null && selectedItemInSection.first == sectionId &&
                selectedItemInSection.second == positionInSection){
			v.setBackgroundResource(R.drawable.list_item_with_paper_separator_list_bg_e3);
		} else {
			v.setBackgroundResource(R.drawable.list_item_with_paper_separator_white_sel);
		}
	}

	@Override
	public View createHeaderView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_history_list_header_view, null);
	}

	@Override
	public void setHeaderView(View view, SectionHeader sHeader, int sectionId) {
		TextView textView = (TextView) view;
		textView.setText(DateUtils.formatDateForHeader(sHeader.date));
	}

	@Override
	public View createFooterView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_history_list_footer_view, null);
	}

	@Override
	public void setFooterView(View view, SectionFooter sFooter, int sectionId) {
		TextView textView = (TextView) view;
		// A null footer gets empty text rather than keeping the total that a recycled view showed
		// for another section.
		if(sFooter != null){
			CurrencyUtils.setAmountWithCurrency(textView,
					myContext.getString(R.string.cash_flow_history_footer),
					Math.abs(sFooter.amount), myCurrencyString, false);
		} else {
			textView.setText("");
		}
	}

	// Non-repeating cash flows are deleted; repeating ones get this instance date excluded.
	private void removeCashFlowInstanceFromList(SectionItem sectionItem,
			Date instanceDate, int positionInSection, int sectionId, boolean removeWholeSectionOnRemove) {
		// The lookup and the delete or update share one transaction, so a failure in between
		// leaves the stored cash flow unchanged.
		SQLiteDatabase db = dbHelper.getDb();
		db.beginTransaction();
		try {
			CashFlowDao cashFlowDao = new CashFlowDao(new TagDao());
			CashFlow cashFlow = cashFlowDao.getByGUID(dbHelper,
					sectionItem.guid);
			// A guid with no matching row returns early; finally still ends the transaction, which
			// rolls back because it was never marked successful, and the list stays untouched.
			if (cashFlow == null) {
				return;
			}
			// A null repeat period falls into the else branch and is handled like a repeating
			// flow, by excluding this date.
			if (cashFlow.getRepeatPeriod() != null
					&& cashFlow.getRepeatPeriod() == RepeatPeriod.never) {
				cashFlowDao.deleteByGuid(dbHelper, cashFlow);
			} else {
				cashFlow.getExcludedDates().add(instanceDate);
				cashFlowDao.updateByGuid(dbHelper, cashFlow);
			}
			// The transaction is marked successful before the list is trimmed, so an exception
			// from the list updates is only printed while the database change still commits in
			// endTransaction.
			db.setTransactionSuccessful();
			// The caller decides whether this row is the section's last; otherwise only the row
			// goes and the header and footer stay.
			if(removeWholeSectionOnRemove){
				sectionList.remove(sectionId);
			} else {
				sectionList.get(sectionId).remove(positionInSection);
				// Keeps the footer total in step with the rows: a footer of -150 minus a removed
				// item of -40 becomes -110, shown as 150 before and 110 after.
				sectionList.get(sectionId).getFooter().amount -= sectionItem.amount;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	private void showDeleteItemDialog(final SectionItem sectionItem,
			final Date instanceDate, final int positionInSection,
			final int sectionId, final boolean removeWholeSectionOnRemove) {
		boolean isExpense = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(
				R.string.cash_flow_history_dialog_title,
				getContext().getString(
						isExpense ? R.string.generic_expense
								: R.string.generic_profit)));
		builder.setMessage(Html.fromHtml(getContext().getString(
						R.string.cash_flow_history_dialog_text,
						getContext()
								.getString(
										isExpense ? R.string.generic_expense
												: R.string.generic_profit))));
		// The negative button removes and the positive button edits. Clicking either one also
		// dismisses the dialog, which fires the dismiss listener below and refreshes the list
		// after a removal.
		builder.setNegativeButton(R.string.cash_flow_history_dialog_remove,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeCashFlowInstanceFromList(sectionItem,
								instanceDate, positionInSection, sectionId, removeWholeSectionOnRemove);
					}
				});
		builder.setPositiveButton(R.string.cash_flow_history_dialog_edit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showAddCashflowDetailsActivity(sectionItem,
								instanceDate);
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						selectedItemInSection = null;
						notifyDataSetChanged();
					}
				});
		// The row is marked and redrawn before show so the highlight appears while the dialog is
		// up; the dismiss listener undoes both.
		selectedItemInSection = new Pair<Integer, Integer>(sectionId, positionInSection);
		notifyDataSetChanged();
		alertDialog.show();
	}

}
