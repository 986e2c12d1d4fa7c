/*
 * Hosts the cashflow details fragment declared in its layout and lets the action bar's home button
 * close the screen.
 */
package pl.calvenix.ui.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import pl.calvenix.R;
import pl.calvenix.ui.fragment.AddCashflowDetailsFragment;

public class AddCashflowDetailsActivity extends SherlockFragmentActivity {

    private AddCashflowDetailsFragment cashflowDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_cashflow_details_activity);

        // This must come after setContentView, because the fragment only exists once the layout
        // declaring it has been inflated.
        cashflowDetailsFragment = (AddCashflowDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.addCashflowDetailsFragment);
        // Showing the up arrow and enabling home makes a tap on the icon reach
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home just finishes this activity, returning to whichever screen started it rather
            // than to a fixed parent.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
