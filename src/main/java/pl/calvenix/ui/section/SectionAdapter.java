/*
 * Flattens a SectionList into list rows: each section takes one header row, one row per item and,
 * when footersEnabled, one footer row. getCount, getItem, getItemViewType and getView each walk
 * the sections and subtract each section's length from position until it falls inside one. Offset
 * 0 maps to the header, the last offset to the footer if enabled, and the rest to item index
 * offset minus one. Subclasses create and bind the views through the abstract methods, and a
 * non-null convertView is reused. setSectionList and clear call notifyDataSetChanged.
 */
package pl.calvenix.ui.section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionAdapter<SHeader, SItem, SFooter> extends BaseAdapter {

	protected SectionList<SHeader, SItem, SFooter> sectionList;

	/**
	 * Set by the constructor; it changes the extra rows per section from 1 to 2.
	 */
	boolean footersEnabled = false;

	private Context context;

	public SectionAdapter(Context context, boolean footersEnabled) {
		super();
		this.context = context;
		this.footersEnabled = footersEnabled;
	}

	public SectionAdapter(Context context) {
		this(context, false);
	}

	public void setSectionList(SectionList<SHeader, SItem, SFooter> sectionList) {
		this.sectionList = sectionList;
		notifyDataSetChanged();
	}

	public SectionList<SHeader, SItem, SFooter> getSectionList() {
		return sectionList;
	}

	public void clear() {
		if (sectionList != null) {
			sectionList.clear();
		}
		notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		if (sectionList == null) {
			return 0;
		}

		int itemsCount = 0;
		for (Section<SHeader, SItem, SFooter> section : sectionList) {
			// Example with footers off and sections of 3 and 0 items: 4 + 1 = 5 rows.
			itemsCount += section.size() + getCountForHeaderAndFooter();
		}

		return itemsCount;
	}

	@Override
	public Object getItem(int position) {
		for (Section<SHeader, SItem, SFooter> section : sectionList) {
			int sectionLengh = section.size() + getCountForHeaderAndFooter();
			// position is relative to the current section here. With footers on and sections of 3
			// and 2 items, the lengths are 5 and 4. Position 4 is the first section's footer.
			// Position 6 leaves 1 for the second section, which is its item 0.
			if (position == 0) {
				return section.getHeader();
			} else if (position < sectionLengh) {
				if (footersEnabled && (position == sectionLengh - 1)) {
					return section.getFooter();
				}
				return section.get(position - 1);
			} else {
				position -= sectionLengh;
			}

		}

		// Reached when position lies past the last section.
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		for (Section<SHeader, SItem, SFooter> section : sectionList) {
			int sectionLengh = section.size() + getCountForHeaderAndFooter();
			if (position == 0) {
				// Type 1 is a header, 2 a footer and 0 an item; each type must stay below
				// getViewTypeCount.
				return 1;
			} else if (position < sectionLengh) {
				if (footersEnabled && (position == sectionLengh - 1)) {
					return 2;
				}
				return 0;
			} else {
				position -= sectionLengh;
			}

		}

		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// 0 - items
		// 1 - header
		return super.getViewTypeCount() + getCountForHeaderAndFooter();
	}

	@Override
	public long getItemId(int position) {
		// The flat position serves as the id, so a row's id changes whenever rows are inserted
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		for (int sectionId = 0; sectionId < sectionList.size(); sectionId++) {
			final Section<SHeader, SItem, SFooter> section = sectionList.get(sectionId);
			final int sectionLengh = section.size() + getCountForHeaderAndFooter();
			if (position == 0) {
				return handleHeaderView(convertView, section.getHeader(), sectionId);
			} else if (position < sectionLengh) {
				if (footersEnabled && (position == sectionLengh - 1)) {
					return handleFooterView(convertView, section.getFooter(), sectionId);
				}
				// Offset 0 is the header, so the first item sits at offset 1.
				int positionInSection = position - 1;
				final SItem item = section.get(positionInSection);
				return handleItemView(convertView, item, positionInSection, section, sectionId);
			} else
				position -= sectionLengh;
		}

		return null;
	}

	/**
	 * The number of rows per section that are not items.
	 */
	private int getCountForHeaderAndFooter() {
		return footersEnabled ? 2 : 1;
	}

	private View handleHeaderView(View convertView, SHeader sHeader, int sectionId) {
		if (convertView == null) {
			convertView = createHeaderView(context);
		}
		setHeaderView(convertView, sHeader, sectionId);

		return convertView;
	}

	private View handleItemView(View convertView, final SItem item, final int positionInSection,
			Section<SHeader, SItem, SFooter> section, final int sectionId) {
		if (convertView == null) {
			convertView = createNewItemView(context);
		}
		setItemView(convertView, item, positionInSection, section, sectionId);
		// A new listener is attached on every bind, because a recycled view may have shown a
		// different item before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSectionItemClick(item, positionInSection, sectionId);

			}
		});

		return convertView;
	}

	private View handleFooterView(View convertView, SFooter sFooter, int sectionId) {
		if (convertView == null) {
			convertView = createFooterView(context);
		}
		setFooterView(convertView, sFooter, sectionId);

		return convertView;
	}

	public abstract void onSectionItemClick(SItem item, int positionInSection, int sectionId);

	public abstract View createFooterView(Context context);

	public abstract View createHeaderView(Context context);

	public abstract void setFooterView(View view, SFooter sFooter, int sectionId);

	public abstract void setHeaderView(View view, SHeader sHeader, int sectionId);

	protected abstract View createNewItemView(Context context);

	protected abstract void setItemView(View view, SItem item, int positionInSection,
			Section<SHeader, SItem, SFooter> section, int sectionId);

}
