package pl.calvenix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import pl.calvenix.R;
import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.api.tasks.ResultTaskWithDialog;
import pl.calvenix.ui.fragment.GenericLoginFBFragment;
import pl.calvenix.ui.fragment.LoginFragment;
import pl.calvenix.ui.fragment.RegisterFragment;
import pl.calvenix.util.Utils;

/**
 * Launcher. With a stored user it goes straight on (through the PIN screen when the PIN is on);
 * otherwise it shows the login form, from which the register form can be opened.
 */
public class LoginActivity extends SherlockFragmentActivity implements GenericLoginFBFragment.OnLoggedInListener {

	private LoginFragment loginFragment;
	private RegisterFragment registerFragment;
	private boolean isRegisterShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!TextUtils.isEmpty(UserPrefsDao.getUser(this).getStringToBeHashed())) {
			onLoggedIn();
			return;
		}
		setContentView(R.layout.login_activity);
		loginFragment = new LoginFragment();
		registerFragment = new RegisterFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.loginContainer, loginFragment)
				.add(R.id.loginContainer, registerFragment).hide(registerFragment).commit();
		loginFragment.refreshTitle(this);
	}

	private void showRegister(boolean show) {
		isRegisterShown = show;
		getSupportFragmentManager().beginTransaction().hide(show ? loginFragment : registerFragment)
				.show(show ? registerFragment : loginFragment).commit();
		if (show) {
			registerFragment.refreshTitle(this);
		} else {
			loginFragment.refreshTitle(this);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isRegisterShown) {
			getSupportMenuInflater().inflate(R.menu.login_activity_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.registerItem) {
			showRegister(true);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			showRegister(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (isRegisterShown) {
			showRegister(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLoggedIn() {
		boolean isPinEnabled = UserPrefsDao.isCurrentUserPinEnabled(this);
		Intent intent = new Intent(this, isPinEnabled ? PinActivity.class : MainActivity.class);
		intent.putExtra("action", PinActivity.ACTION_CHECK_PIN_MAIN);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads the Facebook application id and permissions from the server, asks Facebook to
	 * authorize, and logs in with the token it gives.
	 */
	public void initConnectToFacebook() {
		new ResultTaskWithDialog<Void, Pair<String, String[]>>(this, R.string.login_fragment_login_wait) {
			@Override
			protected Result<Pair<String, String[]>> doInBackground(Void... params) {
				return UserTokenDao.getSystemSettings(LoginActivity.this);
			}

			@Override
			public void onSuccess(Result<Pair<String, String[]>> result) {
				authorizeWithFacebook(result.response.first, result.response.second);
			}
		}.execute();
	}

	private void authorizeWithFacebook(String appId, String[] permissions) {
		new Facebook(appId).authorize(this, permissions, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				loginViaFacebook(values.getString("access_token"));
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Utils.showToast(LoginActivity.this, e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				Utils.showToast(LoginActivity.this, e.getMessage());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void loginViaFacebook(final String token) {
		new ResultTaskWithDialog<Void, UserToken>(this, R.string.login_fragment_login_wait) {
			@Override
			protected Result<UserToken> doInBackground(Void... params) {
				return UserTokenDao.loginViaFacebook(LoginActivity.this, UserDao.createUserForFacebook(token));
			}

			@Override
			public void onSuccess(Result<UserToken> result) {
				onLoggedIn();
			}
		}.execute();
	}
}
