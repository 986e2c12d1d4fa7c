package pl.calvenix.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.ui.fragment.SetupLimitFragment;
import pl.calvenix.util.Utils;

/**
 * Edits the monthly budget of the month in the "date" extra on the calculator of
 * SetupLimitFragment. "show_dialog" is set when the month had no budget yet: a short dialog then
 * explains the screen.
 */
public class SetupLimitActivity extends SherlockFragmentActivity {

	private SetupLimitFragment setupLimitFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_limit_activity);
		// The fragment is declared in the layout, so it exists once setContentView returns; the
		// dialog branch below relies on that.
		setupLimitFragment = (SetupLimitFragment) getSupportFragmentManager().findFragmentById(R.id.setupLimitFragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.setup_limit_header);

		if (getIntent().getBooleanExtra("show_dialog", false)) {
			// The first key press replaces the proposed amount instead of extending it.
			setupLimitFragment.setClearAllAfterButtonPress(true);
			new AlertDialog.Builder(this).setTitle(R.string.setup_limit_header).setMessage(R.string.setup_limit_dialog_message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save_button_only_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.saveItem) {
			try {
				// Only when the update throws nothing is RESULT_OK set and the screen closed. On
				// failure it stays open with the entered amount.
				new BudgetDao().updateByGuid(DbHelper.getDbHelper(this), setupLimitFragment.getLimit());
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showError(this);
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// Up closes without saving and without setting a result.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
