/*
 * Fills a sectioned cash-flow history list: SectionAdapter asks for new header, item and footer
 * views, then binds each one to the matching fragment section object. Items show an icon, name,
 * tags, a repeat marker and the amount as an absolute value in the given currency, with the colour
 * picked by the sign. Headers show the section date, footers a label with the section total, and
 * clicks on items do nothing.
 */
package pl.calvenix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.calvenix.R;
import pl.calvenix.ui.fragment.CashFlowsCategoryHistoryFragment;
import pl.calvenix.ui.fragment.CashFlowsCategoryHistoryFragment.SectionFooter;
import pl.calvenix.ui.fragment.CashFlowsCategoryHistoryFragment.SectionHeader;
import pl.calvenix.ui.fragment.CashFlowsCategoryHistoryFragment.SectionItem;
import pl.calvenix.ui.section.Section;
import pl.calvenix.ui.section.SectionAdapter;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.Utils;

public class CashFlowsCategoryHistoryAdapter
		extends
		SectionAdapter<CashFlowsCategoryHistoryFragment.SectionHeader, CashFlowsCategoryHistoryFragment.SectionItem, CashFlowsCategoryHistoryFragment.SectionFooter>
{
	
	/**
	 * The currency label passed with every amount shown.
	 */
	private final String	myCurrencyString;
    private Context myContext;
	public CashFlowsCategoryHistoryAdapter(Context context, String currencyString)
	{
		super(context, true);
		myCurrencyString = currencyString;
		myContext = context;
	}

	@Override
	protected View createNewItemView(Context context)
	{
		return LayoutInflater.from(context).inflate(R.layout.cash_flows_history_list_item_view, null);
	}

	@Override
	protected void setItemView(View view, SectionItem item, int positionInSection, Section<SectionHeader, SectionItem, SectionFooter> section, int sectionId)
	{
		TextView titleView = (TextView) view.findViewById(R.id.titleView);
		ImageView repeatView = (ImageView) view.findViewById(R.id.repeatView);
		TextView amountView = (TextView) view.findViewById(R.id.amountView);
		TextView tagsView = (TextView) view.findViewById(R.id.tagsView);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        IconUtils.setImageViewImage(imageView, getContext(), item.iconPos);
		tagsView.setText(item.tags);
		titleView.setText(item.name);
		
		// For one-off items the repeat icon is hidden and takes no space.
		repeatView.setVisibility(item.isRepeated ? View.VISIBLE : View.GONE);
		
		// The text drops the sign and the colour carries it: -25 shows as 25, and amount < 0
		// chooses the colour.
		CurrencyUtils.setAmountWithCurrency(amountView, Math.abs(item.amount), myCurrencyString);
		Utils.setAmountColorGreenBlack(myContext ,amountView, item.amount < 0);
	}

	@Override
	public View createHeaderView(Context context)
	{
		return LayoutInflater.from(context).inflate(R.layout.cash_flows_history_list_header_view, null);
	}

	@Override
	public void setHeaderView(View view, SectionHeader sHeader, int sectionId)
	{
		// The header layout's root is itself a TextView, so the view is cast directly; the footer
		// relies on the same.
		TextView textView = (TextView) view;
		textView.setText(DateUtils.formatDateForHeader(sHeader.date));
		
	}

	@Override
	public View createFooterView(Context context)
	{
		return LayoutInflater.from(context).inflate(R.layout.cash_flows_history_list_footer_view, null);
	}

	@Override
	public void setFooterView(View view, SectionFooter sFooter, int sectionId)
	{
		TextView textView = (TextView) view;
		// The footer shows the label string and the absolute section total, so a negative total
		// reads as positive.
		CurrencyUtils.setAmountWithCurrency(textView, myContext.getString(R.string.cash_flow_history_footer), Math.abs(sFooter.amount),myCurrencyString, false);
	}

	@Override
	public void onSectionItemClick(SectionItem item, int position, int sectionId)
	{
		
	}
}
