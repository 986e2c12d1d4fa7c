/*
 * Binds a sectioned statistics list whose headers show a title resource and a total, and whose
 * rows show a name and amount and can expand into a nested list of sub-items. Clicking a row flips
 * its isExpanded flag and redraws, and setItemView then either fills and shows the nested
 * container or hides it. Each sub-item view opens CashFlowsCategoryHistoryActivity with its guid
 * and name plus the date last given to setDate. Sections have no footer.
 */
package pl.calvenix.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.ui.activity.CashFlowsCategoryHistoryActivity;
import pl.calvenix.ui.fragment.CashFlowsStatsFragment.SectionHeader;
import pl.calvenix.ui.fragment.CashFlowsStatsFragment.SectionItem;
import pl.calvenix.ui.fragment.CashFlowsStatsFragment.SectionSubItem;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionAdapter;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.Utils;

public class CashFlowsStatsAdapter extends
		SectionAdapter<SectionHeader, SectionItem, Void> {

	private final Context mContext;
    /**
     * Date handed to the category history screen. It is read at click time, so a later setDate
     * also changes where already bound sub-items lead; it is null until setDate is called.
     */
    private Date myCurrentDate;
    private final String myCurrencyString;

	public CashFlowsStatsAdapter(Context context, String currencyString) {
		super(context);
        mContext = context;
        myCurrencyString = currencyString;
	}

	@Override
	public void onSectionItemClick(SectionItem item, int position, int sectionId) {
		// The flag lives on the data item rather than the view, so the expanded state survives
		// view recycling and is applied on the next bind.
		item.isExpanded = !item.isExpanded;
		notifyDataSetChanged();
	}

	@Override
	protected View createNewItemView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_stats_list_item_view, null);
	}

    public void setDate(Date d){
        myCurrentDate = d;
    }

    public Date getDate(){
        return myCurrentDate;
    }

	@Override
	protected void setItemView(View view, SectionItem sItem,
			int positionInSection, Section<SectionHeader, SectionItem, Void> section,
			int sectionId) {
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        TextView amountView = (TextView) view.findViewById(R.id.amountView);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		IconUtils.setImageViewImage(imageView, getContext(), sItem.iconPos);
		ImageView arrowView = (ImageView) view.findViewById(R.id.arrowView);
		View subListSeparator = view.findViewById(R.id.subListSeparator);
		ViewGroup subListContainer = (ViewGroup) view
				.findViewById(R.id.subListContainer);
        titleView.setText(sItem.name);
        // The sign shows only through the colour set on the next line, just as in the header and
        // sub-items, which print the magnitude alone.
        CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(sItem.amount), myCurrencyString);
        Utils.setAmountColorGreenBlack(mContext, amountView, sItem.amount < 0);
		// Collapsed rows skip rebuilding the sub-list; it keeps its last contents but is hidden.
		if (sItem.isExpanded) {
			setUpSubListContainer(subListContainer, sItem.subItems);
			arrowView.setImageResource(R.drawable.ic_collapse);
			subListSeparator.setVisibility(View.VISIBLE);
			subListContainer.setVisibility(View.VISIBLE);
		} else {
			arrowView.setImageResource(R.drawable.ic_expand);
			subListSeparator.setVisibility(View.GONE);
			subListContainer.setVisibility(View.GONE);
		}
	}

	// Reuses existing child views where possible and inflates new ones for the rest.
	private void setUpSubListContainer(ViewGroup subListContainer,
			ArrayList<SectionSubItem> sectionSubItems) {
		// Every existing child is hidden first, so leftovers from a longer list bound earlier to
		// this recycled view stay out of sight.
		int childsCount = subListContainer.getChildCount();
		int i = 0;
		while (i < childsCount) {
			View child = subListContainer.getChildAt(i);
			child.setVisibility(View.GONE);
			i++;
		}
		if (sectionSubItems != null) {
			int subViewsCount = sectionSubItems.size();
			i = 0;
			while (i < subViewsCount) {
				// Example: 3 children and 5 sub-items rebind and show children 0 to 2 and inflate
				// two more; 5 children and 2 sub-items rebind two and leave three hidden. This
				// method never removes children.
				if (i <= childsCount - 1) {
					View subItemView = subListContainer.getChildAt(i);
					setSubItemView(subItemView, sectionSubItems.get(i));
					subItemView.setVisibility(View.VISIBLE);
				} else {
					// Inflated with no parent and then added, so the container takes it with its
					// own layout params.
					View subItemView = createSubItemView(getContext());
					setSubItemView(subItemView, sectionSubItems.get(i));
					subListContainer.addView(subItemView);
				}
				i++;
			}
		}
	}

	public View createSubItemView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_stats_list_subitem_view, null);
	}

	public void setSubItemView(View subItemView,
			final SectionSubItem subSectionItem) {
        // A new listener replaces the previous one on every bind, so a reused child view opens the
        // sub-item it currently shows.
        subItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent i =
                        new Intent(getContext(), CashFlowsCategoryHistoryActivity.class);
                i.putExtra("guid", subSectionItem.guid);
                i.putExtra("date", myCurrentDate);
                i.putExtra("name", subSectionItem.name);
                mContext.startActivity(i);
            }
        });
        TextView titleView = (TextView) subItemView.findViewById(R.id.titleView);
        TextView amountView = (TextView) subItemView.findViewById(R.id.amountView);
        titleView.setText(subSectionItem.name);
        CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(subSectionItem.amount), myCurrencyString);
	}

	@Override
	public View createHeaderView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.cash_flows_stats_list_header_view, null);
	}

	@Override
	public void setHeaderView(View view, SectionHeader sHeader, int sectionId) {
		TextView titleView = (TextView) view
				.findViewById(R.id.titleView);
		TextView amountView = (TextView) view
				.findViewById(R.id.amountView);
		// titleResId is a string resource id, so the setText(int) overload looks up the text.
		titleView.setText(sHeader.titleResId);
		CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(sHeader.amount), myCurrencyString);
	}

	@Override
	public View createFooterView(Context context) {
		// Returning null, together with the empty setFooterView, matches the Void footer type:
		// sections here carry no footer.
		return null;
	}

	@Override
	public void setFooterView(View view, Void sFooter, int sectionId) {
	}

}
