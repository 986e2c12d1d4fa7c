package pl.calvenix.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pl.calvenix.R;
import pl.calvenix.places.Venue;
import pl.calvenix.ui.activity.simple.SelectCategoryAndSubcategoryOrAmountActivity;
import pl.calvenix.ui.fragment.NearbyNextFragment;

/**
 * Details of the place in the "place" extra. Saving asks for an amount and adds an expense tagged
 * with the place's name.
 */
public class NearbyNextActivity extends SherlockFragmentActivity {

	private NearbyNextFragment nearbyNextFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_next_activity);
		nearbyNextFragment = (NearbyNextFragment) getSupportFragmentManager().findFragmentById(R.id.nearbyNextFragment);
		getSupportActionBar().setTitle(((Venue) getIntent().getSerializableExtra("place")).name);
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
			Intent intent = new Intent(this, AddCashflowActivity.class);
			nearbyNextFragment.fillIntentForSaveButton(intent, SelectCategoryAndSubcategoryOrAmountActivity.MODE_AMOUNT_ONLY);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
