/*
 * Keeps a comma-separated tag text field and a pager of tag checkboxes in step with each other.
 * Typing, picking a suggestion, losing focus or pressing Done ends in recheckTagsFromText, which
 * rebuilds checkedTags from the text and moves those tags to the front of tagList; ticking a
 * checkbox edits the text instead. Each refresh rebuilds every page from tagList through
 * MyViewBuilder and resizes the pager, so initViewBuilder must run before any page appears. The
 * same tagList feeds the drop-down suggestions, which leave out tags already checked.
 */
package pl.calvenix.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pl.calvenix.R;
import pl.calvenix.ui.view.simple.AppendableEditText;
import pl.calvenix.ui.view.simple.OnSizeChangedViewPager;
import pl.calvenix.util.MyCommaTokenizer;
import pl.calvenix.util.Utils;

public class AddCashFlowDetailsTagsCustomAdapter extends PagerAdapter implements TextWatcher, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private final Activity mContext;
   
	private final int DEFAULT_VIEWPAGER_HEIGHT = 85;
	private ArrayList<View> views;
	/**
	 * Tags currently ticked, newest first; recheckTagsFromText clears and refills it from the
	 * text.
	 */
	private ArrayList<String> checkedTags;
	private MyViewBuilder viewBuilder;
	private OnSizeChangedViewPager mViewPager;
    private boolean oneTagOnly;
    private boolean isExpense;
    /**
     * All known tags, with checked ones moved to the front; the source for both the pages and the
     * suggestions.
     */
    private ArrayList<String> tagList; 
    private AppendableEditText tagsEditView;
    private MyCommaTokenizer tagsTokenizer;
    /**
     * Rows per page: getViews sets 1 only when all tags fit one row of one page, else it stays 2.
     */
    private int howManyLines = 2;
    private ArrayAdapter<String> tagsEditViewAdapter;

    public AddCashFlowDetailsTagsCustomAdapter(Activity ctx, AppendableEditText et, ArrayList<String> tags){
    	mContext = ctx;
    	checkedTags = new ArrayList<String>();
    	
    	tagList = new ArrayList<String>();
    	// Drops case-insensitive duplicates and keeps the first spelling: [Food, food, car] gives
    	// [Food, car].
    	for(String tag : tags){
	        boolean isThere = false;

	        for(String innerStr : tagList){
	            if(tag.equalsIgnoreCase(innerStr)){
	                isThere = true;
	                break;
	            }
	        }
	        if(!isThere){
	        	tagList.add(tag);
	        }
	    }
    	
    	tagsEditView = et;
    	// This adapter watches the text, so a cleared field, or a comma in one-tag mode, rechecks
    	// the tags.
    	tagsEditView.addTextChangedListener(this);
    	
    	// The suggestion adapter starts empty; MyCustomFilter fills it from tagList on each
    	// filtering.
    	tagsEditViewAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line){
    		private MyCustomFilter customFilter = null;
    	
    		@Override
    		public Filter getFilter() {
	    		if(customFilter == null){
	    			customFilter = new MyCustomFilter();
	    		}
	    		return customFilter;
	    	}
    	};
    	tagsEditView.setAdapter(tagsEditViewAdapter);
    	
    	tagsTokenizer = new MyCommaTokenizer();
    	tagsEditView.setTokenizer(tagsTokenizer);
    	
    	// Suggestions start after one typed character.
    	tagsEditView.setThreshold(1);
    	
    	tagsEditView.setOnItemClickListener(this);
    	
    	// Done hides the keyboard and clears focus, which through the focus listener below
    	// rechecks the tags; returning false lets the default action run too.
    	tagsEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    		{
    			if (actionId == EditorInfo.IME_ACTION_DONE)
    			{
    				Utils.hideKeyboard(mContext, tagsEditView);
    				tagsEditView.clearFocus();
    			}
    			return false;
    		}
    	});
    	
    	tagsEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		
    		@Override
    		public void onFocusChange(View v, boolean hasFocus) {
    			// Leaving the field turns whatever was typed into checked tags.
    			if(!hasFocus)
    			{
    				recheckTagsFromText();
    			}
    		}
    	});
    }
    
    public void setOneTagOnly(boolean oneTagOnly){
    	this.oneTagOnly = oneTagOnly;
    }
    public void setExpense(boolean isExpense){
    	// Passing the current value again does nothing; a change also unchecks every tag.
    	if(this.isExpense != isExpense)
	    	{
    		// the flag is set first, so the pages rebuilt below take the new colour
    		this.isExpense = isExpense;
    		// clear selected tags list
	    	setSelectedTags(new ArrayList<String>());
	    }
    }

	public void setTagList(ArrayList<String> tagList) {
		// Replaces the list without rebuilding pages; the next refresh uses it.
		this.tagList = tagList;
	}
    
	public void setViewPager(OnSizeChangedViewPager vp)
    {
    	mViewPager = vp;
    }

    /**
     * Must run before refresh or setSelectedTags can build pages, since refresh skips rebuilding
     * while views is null.
     */
    public void initViewBuilder(int maxWidth)
    {
		// sets adapter to have content in it and set the page to have proper size
    	viewBuilder = new MyViewBuilder(maxWidth); 
    	views = viewBuilder.getViews(tagList);
    }
    
    public void updateViewPagerHeight(ArrayList<View> vs){
    	int newHeight = Utils.getPixels(mContext, DEFAULT_VIEWPAGER_HEIGHT);
        if(mViewPager != null){
    		// Height comes from the first page only, measured with unconstrained specs (0 is
    		// UNSPECIFIED); no pages collapses the pager to 0, and without a pager nothing
    		// changes.
    		if (vs.size() > 0) {
        	     View v = vs.get(0);
        	     v.measure(0, 0);
        	     newHeight = v.getMeasuredHeight();
    	    }
    		else{
         	     newHeight = 0;
        	}
        	mViewPager.getLayoutParams().height = newHeight;
        	mViewPager.invalidate();
    	}
    }
  
    public ArrayList<String> getCheckedTags()
    {
    	return checkedTags;
    }
    
    /**
     * Each given tag moves to the front of tagList and checkedTags and is appended to the text
     * with the tokenizer's terminator, so the last given tag ends up first.
     */
    public void setSelectedTags(ArrayList<String> tags){
    	
    	tagsEditView.setText("");
    	for(String tag : tags){
    		// Removes only an exact-case match, unlike recheckTagsFromText.
    		tagList.remove(tag);
    		addTagToFrontOfTagList(tag, true);
    		tagsEditView.setText(tagsEditView.getText().toString() + tagsTokenizer.terminateToken(tag));
    	}
    	refresh();
    }

    public int getHowManyLines(){
    	return this.howManyLines;
    }
    
    private class MyViewBuilder {
		
		private int maxWidth = 0;
		
		public MyViewBuilder(int maxWidth) {
			this.maxWidth = maxWidth;
		}
		
		/**
		 * Fills a page's first row, then its second, while the summed button widths stay below
		 * maxWidth; when neither fits, the page is closed and the same tag is retried on a new
		 * one. An empty first row takes any tag, however wide.
		 */
		public ArrayList<View> getViews(ArrayList<String> tags) {
			ArrayList<View> rtrn = new ArrayList<View>();
			int finalViewsCount = 0;
			LinearLayout finalView = null;
			LinearLayout firstRow = null;
			LinearLayout secondRow = null;
			int first = 0;
			int second = 0;
			// Reset on every build, so only a single page with a single row lowers it to 1.
			howManyLines = 2;
			for (int i =0; i< tags.size(); i++) {
				if (finalView == null) {
					finalView =  new LinearLayout(mContext);
					finalView.setOrientation(LinearLayout.VERTICAL);
				}
				if (firstRow == null) {
					firstRow = new LinearLayout(mContext);
					firstRow.setOrientation(LinearLayout.HORIZONTAL);
				}
				if (secondRow == null) {
					secondRow = new LinearLayout(mContext);
					secondRow.setOrientation(LinearLayout.HORIZONTAL);
				}
				
				final CheckBox button = (CheckBox)LayoutInflater.from(mContext).inflate(R.layout.add_cashflow_details_tags_button, null);
				String title = tags.get(i);
				
				// The case-insensitive match keeps checked tags ticked across rebuilds; setChecked
				// runs before the listener is attached, so it does not fire onCheckedChanged.
				if(containsIgnoreCase(checkedTags, title)){
					button.setChecked(true);
				}

				button.setOnCheckedChangeListener(AddCashFlowDetailsTagsCustomAdapter.this);
				button.setBackgroundResource( isExpense ? R.drawable.tags_checkbox_sel : R.drawable.tags_green_checkbox_sel);		
				button.setText(title);
			    button.measure(0, 0);
			    final int bWidth = button.getMeasuredWidth();
			    // With maxWidth 300 and five tags 120 wide: the first row takes 120+120, the
			    // second row 120+120, and the fifth fits neither (360 is not below 300), so it
			    // opens page two. A sum equal to maxWidth does not fit.
			    if ( (first + bWidth) < maxWidth || first == 0 ) {
			    	firstRow.addView(button);
			    	first += bWidth;
			    }
			    else if ( ( (second + bWidth) < maxWidth ) ) {
			    	secondRow.addView(button);
			    	second += bWidth;
			    }
			    else {
			    	// page is full: close it and retry this tag on a new page
			    	finalView.addView(firstRow);
			    	finalView.addView(secondRow);
			    	rtrn.add(finalView);
			    	firstRow = null;
			    	secondRow = null;
			    	finalView = null;
			    	first = 0;
			    	second = 0;
			    	// Stepping back retries this tag; on the new page first is 0, so it lands
			    	// there and the loop moves on.
			    	i--;
			    	finalViewsCount++;
			    }
			}
			if (finalView != null) {
				finalView.addView(firstRow);
				// The last page gets its second row only if that row holds something.
				if(second != 0){
					finalView.addView(secondRow);
				}
				else {
					if(finalViewsCount == 0 && second == 0)
					{
						// a single page with a single row
						howManyLines = 1;
					}
				}
			   	rtrn.add(finalView);
			}
		    // Each rebuild resizes the pager from the new first page.
		    updateViewPagerHeight(rtrn);
			return rtrn;
		}
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes ViewPager drop and re-create all pages after notifyDataSetChanged,
	    // which refresh needs because it builds new View objects each time.
	    return POSITION_NONE;
	}
	
	@Override
	public int getCount() {
		if(views != null)
		{
			return views.size();
		}
		return 0;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Pages are prebuilt by getViews; this only attaches the stored view, and destroyItem
		// detaches it.
		View v = views.get(position);
		((ViewPager) container).addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;	
	}
	
	public void refresh(){
		// Before initViewBuilder, views is null and no pages are built; the cursor still moves to
		// the end.
		if(views != null){
	    	views = viewBuilder.getViews(tagList);
			notifyDataSetChanged();
		}
    	Utils.setSelectionAfterLastLetter(tagsEditView);
    }
    
    private boolean containsIgnoreCase(ArrayList<String> list, String str){
    	
    	for(String s : list){
    		if(s.equalsIgnoreCase(str)){
    			return true;
    		}
    	}
    	return false;
    }
    
    private void setTagsEditTextAvoidingListener(String str){
    	
    	// Detaching this watcher stops beforeTextChanged and afterTextChanged from reacting to
    	// this change made in code.
    	tagsEditView.removeTextChangedListener(this);
    	tagsEditView.setText(str);
    	Utils.setSelectionAfterLastLetter(tagsEditView);
    	tagsEditView.addTextChangedListener(this);
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		// if we are deleting last tag
		String str = tagsEditView.getText().toString();
		// For a deletion (after == 0) on non-empty text, when no token follows the last separator,
		// the whole previous tag is removed rather than one character.
		if(str.length() > 0 && after == 0)
		{
			int startOfTokenElapsed = tagsTokenizer.findTokenStart(s, s.length());
			if(startOfTokenElapsed == str.length())
			{
				int previousTokenEnd = tagsTokenizer.findPreviousTokenEnd(str, startOfTokenElapsed);
				int startOfPrevToken = tagsTokenizer.findTokenStart(str, previousTokenEnd);
				
				// Cuts the text back to where the previous token starts, then rechecks, which
				// unchecks that tag.
				String newStr = str.substring(0, startOfPrevToken);
				setTagsEditTextAvoidingListener(newStr);
				recheckTagsFromText();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) { 
		
		String str = tagsEditView.getText().toString();
		if(str.length() == 0)
		{
			recheckTagsFromText();
		}
		else
		{
			// In one-tag mode everything from the first comma on is dropped: "food, car" becomes
			// "food".
			if(str.contains(",") && oneTagOnly)
			{
				String[] splitted = str.split(String.valueOf(','), -1);
				setTagsEditTextAvoidingListener(splitted[0]);
				recheckTagsFromText();
			}
		}
	}
	
    /**
     * Filter calls performFiltering off the main thread and publishResults on it.
     */
    private class MyCustomFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults fr = null;
            
            if (constraint != null)
            {
                List<String> list = new ArrayList<String>();
                
                // Populate list with unchecked tags that satisfy constraint
                for (String tag : tagList)
                {
                    // The prefix match ignores case, but the checked-tag exclusion below compares
                    // exact case.
                    if (tag.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                    {
                      boolean tagFoundInChecked = false;
                      for(String checkedTag : checkedTags)
                      {
                    	  if(tag.equals(checkedTag))
                    	  {
                    		  tagFoundInChecked = true;
                    		  break;
                    	  }
                      }
                      if(!tagFoundInChecked)
                      {
                    	  list.add(new String(tag));
                      }
                    }
                }
                if (list != null)
                {
                    fr = new FilterResults();
                    fr.values = list;
                    fr.count = list.size();
                }
                return fr;
            }
            // A null constraint returns null, which publishResults treats as no matches.
            return fr;
        }
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            tagsEditViewAdapter.clear();
            if (results != null && results.values != null)
            {
                @SuppressWarnings("unchecked")
				List<String> items = (List<String>) results.values;
              
                for (String listItem : items)
                {
                	tagsEditViewAdapter.add(listItem);
                }
                // An empty result marks the data invalid rather than changed.
                if (items.size() > 0)
                {
                	tagsEditViewAdapter.notifyDataSetChanged();
                }
                else
                {
                	tagsEditViewAdapter.notifyDataSetInvalidated();
                }
            }
            else
            {
            	tagsEditViewAdapter.notifyDataSetInvalidated();
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		recheckTagsFromText();
	}
    
    /**
     * Example: the text "car, Food" with tagList [food, car, home] gives tagList [Food, car, home]
     * and checkedTags [Food, car]. Each trimmed token replaces its case-insensitive match at the
     * front with the typed spelling, so the last token ends up first. An unknown token becomes a
     * new tag.
     */
    public void recheckTagsFromText(){
    	
    	// split drops trailing empty strings, and empty tokens are skipped, so a trailing comma
    	// adds nothing.
    	String[] splittedString = tagsEditView.getText().toString().split(String.valueOf(','));
    	
    	checkedTags.clear();
    	for(int j =0; j < splittedString.length; j++)
    	{
		    String str = splittedString[j].trim();
		    if(!TextUtils.isEmpty(str))
		    {
		    	for(int i = 0; i < tagList.size(); i++)
		    	{
		    		if(tagList.get(i).equalsIgnoreCase(str))
		    		{
		    			 tagList.remove(i);
		    			 break;
		    		}
		    	}
		    	addTagToFrontOfTagList(str, true);
		    }
    	}
    	refresh();
    }
    
    private void addTagToFrontOfTagList(String tag, boolean isChecked)
    {
    	tagList.add(0, tag);
  	    if(isChecked)
		{
	    	checkedTags.add(0, tag);
	    }
  	    // Suggestions are notified because their source list changed.
  	    tagsEditViewAdapter.notifyDataSetChanged();
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		
		String checkedTag = buttonView.getText().toString();
		final String currentString = tagsEditView.getText().toString();
		String newString;
		
		if(isChecked)
		{
			// One-tag mode replaces both the text and the checked list with this tag.
			if(oneTagOnly){
	    		newString = checkedTag;
	    		checkedTags.clear();
	    	}
			else{
	    		// Otherwise the tag goes in front of the existing text, matching its move to the
	    		// front of the lists.
	    		newString = tagsTokenizer.terminateToken(checkedTag) + currentString;
	    	}
			// adds checkedTag as a first element
			for(int i = 0; i < tagList.size(); i++){
				if(tagList.get(i).equalsIgnoreCase(checkedTag)){
					String element = tagList.remove(i);
					addTagToFrontOfTagList(element, true);
					break;
				}
			}
		}
		else
		{
			if(!oneTagOnly)
			{
				// Pattern.quote makes the tag match literally, and the match is case-sensitive:
				// unchecking car in "food, car" leaves "food,".
				try {
					// Removes the tag where it stands as a whole token, with its comma if it has one.
					newString	= currentString.replaceAll("(?<=^|,)\\s*" + Pattern.quote(checkedTag) + "\\s*(,|$)", "");
				} catch (Exception e) {
					e.printStackTrace();
					newString = currentString;
				}
				for(int i = 0; i < tagList.size(); i++)
				{
					if(tagList.get(i).equalsIgnoreCase(checkedTag))
					{
						String element = tagList.remove(i);
						// The index is taken while the tag is still in checkedTags: with 3 checked
						// tags it goes to index 2 of the shortened list, just behind the other two
						// when they lead the list.
						tagList.add(checkedTags.size() - 1, element);
						break;
					}
				}
				// Removes only an exact-case match from the checked list.
				checkedTags.remove(checkedTag);
			}
			else{
				newString = "";
				checkedTags.clear();
			}
		}
		// This setText is not shielded, so the text watcher also reacts to it.
		tagsEditView.setText(newString);
		refresh();
	}
}
