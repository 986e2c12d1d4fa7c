package pl.calvenix.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pl.calvenix.R;
import pl.calvenix.ui.fragment.AddCashFlowDetailsEditDescriptionFragment;

/**
 * Edits the "description" extra; saving returns the new text in the same extra.
 */
public class AddCashFlowDetailsEditDescriptionActivity extends SherlockFragmentActivity {

	private AddCashFlowDetailsEditDescriptionFragment descriptionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_cashflow_details_edit_description_activity);
		descriptionFragment = (AddCashFlowDetailsEditDescriptionFragment) getSupportFragmentManager().findFragmentById(R.id.editDescriptionFragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.saveItem) {
			Intent data = new Intent();
			data.putExtra("description", descriptionFragment.getDescription());
			setResult(RESULT_OK, data);
			finish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
