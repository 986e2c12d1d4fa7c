package pl.calvenix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import pl.calvenix.R;

/**
 * Lets the user choose between a new category limit and a new tag limit for the month in the
 * "date" extra, which is passed on to the chosen screen.
 */
public class SetupLimitChoiceActivity extends SherlockFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_limit_choice_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.setup_limit_choice_title);
		findViewById(R.id.categoryLimitButton).setOnClickListener(this);
		findViewById(R.id.tagLimitButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the category button leads to the tag limit screen.
		Class<?> next = v.getId() == R.id.categoryLimitButton ? CategoryLimitAmountAndSubcategoryActivity.class : SetupTagLimitDetailsActivity.class;
		Intent intent = new Intent(this, next);
		// The "date" value is passed on unchanged, or null if the caller gave none.
		intent.putExtra("date", getIntent().getSerializableExtra("date"));
		startActivity(intent);
		// Finishing here means back from the chosen screen skips this choice.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
