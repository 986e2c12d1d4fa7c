/*
 * Base fragment whose host activity must implement OnLoggedInListener, otherwise onAttach throws.
 * The cast listener is kept for subclasses to call after login.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class GenericLoginFBFragment extends SherlockFragment {

	public interface OnLoggedInListener {
		public void onLoggedIn();
	}

	protected OnLoggedInListener onLoggedInListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof OnLoggedInListener)) {
			throw new IllegalStateException(
					"Activity must implement OnLoggedInListener");
		}

		onLoggedInListener = (OnLoggedInListener) activity;
	}

}
