/*
 * Shows the tag editing list under an action bar that has an up button and a search field. Each
 * change of the search text goes straight to the fragment placed in the layout, and the up button
 * closes the screen.
 */
package pl.calvenix.ui.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import pl.calvenix.R;
import pl.calvenix.ui.fragment.TagsEditFragment;

/**
 * Hosts TagsEditFragment and feeds it the text of the action bar search.
 */
public class TagsEditActivity extends SherlockFragmentActivity implements SearchView.OnQueryTextListener {

	private TagsEditFragment tagsEditFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags_edit_activity);
		setTitle(R.string.settings_edit_tags_title);

		// The fragment comes from the inflated layout, so it can only be looked up after
		// setContentView; onQueryTextChange relies on this field being set here.
		tagsEditFragment = (TagsEditFragment) getSupportFragmentManager().findFragmentById(R.id.tagsEditFragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tags_edit_activity_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.searchItem).getActionView();
		searchView.setQueryHint(getString(R.string.tags_edit_activity_search_hint));
		searchView.setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every edit is passed on, including the empty text left when the search is cleared, and
		// returning true marks the change as handled.
		tagsEditFragment.onQueryTextChange(newText);
		return true;
	}

	/**
	 * The list already follows every change of the text, so submitting has nothing to add.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
