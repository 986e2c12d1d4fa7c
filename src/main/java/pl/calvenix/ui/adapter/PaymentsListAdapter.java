/*
 * Shows planned payments in sections, with a header total per section, a paid checkbox on each
 * row, and markers for repeat, reminder and lateness. Tapping a row opens the cash-flow editor for
 * that occurrence. Toggling the checkbox changes the item and its header total in memory at once.
 * A background task then adds the planned date to the cash flow's paid dates, or removes it,
 * inside a transaction. On failure the task reverts the in-memory change; on success it calls
 * onItemPaidStateChanged, which subclasses must implement.
 */
package pl.calvenix.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.fragment.PaymentsListFragment;
import pl.calvenix.ui.fragment.PaymentsListFragment.SectionHeader;
import pl.calvenix.ui.fragment.PaymentsListFragment.SectionItem;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionAdapter;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.Utils;

public abstract class PaymentsListAdapter extends SectionAdapter<SectionHeader, SectionItem, Void> {

	private Context mContext;
	private DbHelper dbHelper;
	private String myCurrencyString;
	private Date currentDate;
	private PaymentsListFragment paymentsListFragment;
	
	/**
	 * The fragment's activity serves as the context, so the adapter must be built while the
	 * fragment is attached to its activity.
	 */
	public PaymentsListAdapter(PaymentsListFragment paymentsListFragment, DbHelper dbHelper, String myCurrencyString) {
		super(paymentsListFragment.getActivity());
		
		this.paymentsListFragment = paymentsListFragment;
		this.mContext = paymentsListFragment.getActivity();
		this.dbHelper = dbHelper;
		this.myCurrencyString = myCurrencyString;
	}
	
	public void setCurrentDate(Date d) {
		currentDate = d;
	}
	
	public Date getCurrentDate() {
		return currentDate;
	}

	@Override
	public void onSectionItemClick(SectionItem item, int position, int sectionId) {
		showAddCashflowDetailsActivity(item);
	}
	
	private void showAddCashflowDetailsActivity(SectionItem item) {
		Intent intent = new Intent(mContext, AddCashflowDetailsActivity.class);
		intent.putExtra("edit_guid", item.guid);
		// The planned date tells the editor which occurrence of the cash flow was tapped.
		intent.putExtra("instance_date", item.plannedDate);
		mContext.startActivity(intent);
	}

	@Override
	protected View createNewItemView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.payments_list_list_item, null);
	}

	@Override
	protected void setItemView(View view, final SectionItem item, final int positionInSection, final Section<SectionHeader, SectionItem, Void> section, final int sectionId) {
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		TextView nameView = (TextView)view.findViewById(R.id.nameView);
		ImageView repeatView = (ImageView)view.findViewById(R.id.repeatView);
		ImageView notificationView = (ImageView)view.findViewById(R.id.notificationView);
		TextView amountView = (TextView)view.findViewById(R.id.amountView);
        TextView lateView = (TextView)view.findViewById(R.id.lateView);
		TextView dateView = (TextView)view.findViewById(R.id.dateView);
		TextView tagsView = (TextView)view.findViewById(R.id.tagsView);

		// The old listener is removed before setChecked, so restoring the stored state on a reused
		// view does not trigger a paid change for the previous row.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(item.isPaid);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCashFlowPaid(section, item, isChecked);
				notifyDataSetChanged();
			}
		});
		
		nameView.setText(item.name);
		CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(item.amount), myCurrencyString);
		// Late items show their amount in orange in addition to the late label.
		Utils.setTextColorToBlackOrOrange(amountView, item.isLate);
		tagsView.setText(item.tags);
		
		dateView.setText(DateUtils.getDateTodayYestardayOrOlder(mContext, item.plannedDate));
		
		IconUtils.setImageViewImage(imageView, getContext(), item.iconPos);
		
		// Paid items have their icon dimmed to half opacity.
		ViewHelper.setAlpha(imageView, item.isPaid ? 0.5f : 1f);
		
		repeatView.setVisibility(item.isRepeated ? View.VISIBLE : View.GONE);
		notificationView.setVisibility(item.isReminded ? View.VISIBLE : View.GONE);
        lateView.setVisibility(item.isLate ? View.VISIBLE : View.GONE);
		
		// Paid rows are shown disabled.
		view.setEnabled(item.isPaid == false);
	}

	/**
	 * Updates the header total and the item at once, before the database write; a failed write
	 * reverts both.
	 */
	private void setCashFlowPaid(Section<SectionHeader, SectionItem, Void> section, SectionItem item, boolean isPaid) {
		if (isPaid) {
			// Paying subtracts the item from the header total and unpaying adds it back; a header
			// of 300 with an item of 120 becomes 180 when it is checked.
			section.getHeader().amount -= item.amount;
		} else {
			section.getHeader().amount += item.amount;
		}
		
		item.isPaid = isPaid;
		
		// The new state is passed as the task's single parameter and read as params[0].
		new SetAsPaidTask(section, item).execute(isPaid);
	}

	@Override
	public View createHeaderView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.cash_flows_stats_list_header_view, null);
	}
	@Override
	public void setHeaderView(View view, SectionHeader sHeader, int sectionId) {
		TextView titleView = (TextView)view.findViewById(R.id.titleView);
		TextView amountView = (TextView)view.findViewById(R.id.amountView);
		
		titleView.setText(sHeader.titleResId);
		
		// The header total is shown without its sign.
		CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(sHeader.amount), myCurrencyString);
	}

	@Override
	public View createFooterView(Context context) {
		return null;
	}

	@Override
	public void setFooterView(View view, Void sFooter, int sectionId) {
	}

    /**
     * Callback called on UI Thread when an item's paid state has been saved
     */
    public abstract void onItemPaidStateChanged();

	/**
	 * Holds the section and item so onPostExecute can undo the optimistic change if saving fails.
	 */
	private class SetAsPaidTask extends AsyncTask<Boolean, Void, Boolean> {
		
		private final Section<SectionHeader, SectionItem, Void> section;
		private final SectionItem item;
		
		public SetAsPaidTask(Section<SectionHeader, SectionItem, Void> section, SectionItem item) {
			super();
			this.section = section;
			this.item = item;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The paid-date change is committed only if the lookup and update both finish; on an
			// exception the transaction rolls back and false is returned.
			SQLiteDatabase db = dbHelper.getDb();

			db.beginTransaction();

			try {
				final boolean isPaid = params[0];
				CashFlowDao cashFlowDao = new CashFlowDao(new TagDao());
				CashFlow cashFlow = cashFlowDao.getByGUID(dbHelper, item.guid);
				// A cash flow that no longer exists counts as a failure, so the checkbox change is
				// reverted.
				if (cashFlow == null) {
					return false;
				}
				ArrayList<Date> paidDates = cashFlow.getPaidDates();

				// Unpaying removes every paid date equal to the planned date, while paying appends
				// the planned date once.
				if (!isPaid) {
					// The index steps back after each removal, so adjacent equal dates all go.
					for (int i = 0; i < paidDates.size(); ++i) {
						if (paidDates.get(i).equals(item.plannedDate)) {
							paidDates.remove(i--);
						}
					}
					cashFlowDao.updateByGuid(dbHelper, cashFlow);
				} else {
					paidDates.add(item.plannedDate);
					cashFlowDao.updateByGuid(dbHelper, cashFlow);
				}

				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the item and the header total go back to what they were before the change.
			if (result == null || !result) {
				// The item flag is flipped back first, and the header is then adjusted by the
				// restored state. For example, a failed uncheck had added 120 to the total; once
				// the item is paid again, 120 is subtracted.
				item.isPaid = !item.isPaid;
				section.getHeader().amount += item.isPaid ? -item.amount : item.amount;
				notifyDataSetChanged();
			}
            else {
                // Reached only after a successful commit, on the UI thread.
                onItemPaidStateChanged();
            }
		}
	}
}
