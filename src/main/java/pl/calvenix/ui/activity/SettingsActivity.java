/*
 * Shows the app's preference screen and ties each entry to an action: syncing, logout, the
 * category and tag editors, rating, contact, sharing, the month start day and a PIN lock switch.
 * The PIN switch starts PinActivity for a new or the current PIN. When that fails,
 * onActivityResult puts the switch back, using wasOnActivity and two flags it shares with
 * onPreferenceChange. The chosen month start day is written to the settings table and to the user
 * prefs, and it reaches the caller through the result code and the monthStart extra of the launch
 * intent. updateSyncPrefTitle counts unsynced items, and that count feeds both the sync title and
 * the logout confirmation.
 */
package pl.calvenix.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;

import pl.calvenix.R;
import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.tasks.ResultTaskWithDialog;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.model.Setting;
import pl.calvenix.social.FacebookConstants;
import pl.calvenix.sync.SyncManager;
import pl.calvenix.util.ContextUtils;
import pl.calvenix.util.EmailHelper;
import pl.calvenix.util.Utils;

/**
 * Deprecation warnings are suppressed for the PreferenceActivity calls such as
 * addPreferencesFromResource and findPreference.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, SyncManager.OnSyncListener {

	/**
	 * Result codes sent back to the caller, and request codes used to tell the two PinActivity
	 * results apart in onActivityResult.
	 */
	public static final int RESULT_LOGGED_OUT = 999;
	public static final int REQUEST_NEW_PIN = 1234;
	public static final int REQUEST_PIN_CHECK = 4567;
	public static final int RESULT_UPDATE_REQUIRED = 12421;
	/**
	 * Key of the launch intent's extra that carries the chosen month start day back as result
	 * data.
	 */
	public static final String RET_MONTH_START = "monthStart";

	private DbHelper dbHelper;
	private final static SettingsDao settingsDao = new SettingsDao();

	/**
	 * Set by updateSyncPrefTitle; when true, logout first asks for confirmation.
	 */
	private boolean unsyncedOperationsDetected;
	private LogoutTask logoutTask;
	private Preference pinPref;
	/**
	 * True only while onActivityResult runs, so that onPreferenceChange ignores PIN switch changes
	 * made during rollback.
	 */
	private boolean wasOnActivity = false;
	
	
	/**
	 * Day the screen opened with, compared with the picked day to choose between RESULT_OK and
	 * RESULT_UPDATE_REQUIRED; retMonthStart stays -1 until a day is picked.
	 */
	private int startMonthStart = -1;
	private int retMonthStart = -1;
	
	/**
	 * Set when onActivityResult rolls the PIN switch back, and read and cleared by
	 * onPreferenceChange.
	 */
	private boolean changingPasswordOccrred = false;
	private boolean checkingPasswordOccurred = false;
	
	
	/**
	 * Serves the current user's preferences whenever one is available, and falls back to the named
	 * file otherwise; Activity.getPreferences goes through this method too, so
	 * saveSyncToSharedPrefs writes to the user's prefs when present.
	 */
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		SharedPreferences prefs = UserPrefsDao.getCurrentUserSharedPrefs(this);
		if (prefs == null) {
			prefs = super.getSharedPreferences(name, mode);
		}
		return prefs;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		// RESULT_OK is the default result, so leaving without a change still reports success;
		// picking a month start day or logging out replaces it.
		setResult(RESULT_OK);
		
		startMonthStart = UserPrefsDao.getMonthStart(this);
		// Puts -1 in the intent up front, so the monthStart extra is there even when no day is
		// picked.
		getIntent().putExtra(RET_MONTH_START, retMonthStart);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		pinPref = findPreference(getText(R.string.settings_pin_key));
		pinPref.setOnPreferenceChangeListener(this);

		// dao tools
		try {
			dbHelper = DbHelper.getDbHelper(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Error while loading db helper");
		}
		// Its result is not kept; a failure here ends onCreate with IllegalStateException.
		try {
			settingsDao.getSettingFromDb(dbHelper, SettingsDao.MONTH_START_DAY);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Error while loading settingsDao");
		}

		User user = UserPrefsDao.getUser(getApplicationContext());

		// The summary shows the login when there is one, otherwise the Facebook email, otherwise
		// it stays as defined in the XML.
		accountPref = findPreference(getText(R.string.settings_accout_key));
		if (user != null) {
			if (!TextUtils.isEmpty(user.getLogin())) {
				accountPref.setSummary(user.getLogin());
			} else if (!TextUtils.isEmpty(user.getFacebookEmail())) {
				accountPref.setSummary(user.getFacebookEmail());
			}
		}

		findPreference(getString(R.string.settings_synchronization_auto_key)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Recounts unsynced items whenever the auto-sync switch changes.
						updateSyncPrefTitle();
						return true;
					}
				});

		findPreference(getString(R.string.settings_sync_test_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Records that a manual sync was started from this screen before the
							// sync begins; onSyncSuccess and onSyncFailed then refresh the title.
							saveSyncToSharedPrefs();
							SyncManager sm = new SyncManager(SettingsActivity.this);
							sm.setOnSyncListener(SettingsActivity.this);
							sm.startSyncAsync(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}

				});

		// logout when clicked
		findPreference(getString(R.string.settings_logout_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Pending unsynced items bring up a yes/cancel dialog first; cancelling
						// leaves the user logged in.
						if (unsyncedOperationsDetected) {
							AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
							builder.setMessage(R.string.settings_logout_alert_msg);
							builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									doLogout();
								}
							});
							builder.setNegativeButton(R.string.generic_cancel, null);
							builder.show();
						} else {
							doLogout();
						}
						return true;
					}
				});

		// categories edit
		findPreference(getString(R.string.settings_edit_category_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(SettingsActivity.this, CategoryEditActivity.class));
						return true;
					}
				});
		
		// tags edit
		findPreference(getString(R.string.settings_edit_tags_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(SettingsActivity.this, TagsEditActivity.class));
						return true;
					}
				});

		// rate
		findPreference(getString(R.string.settings_rate_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ContextUtils.showUrlPage(SettingsActivity.this, getString(R.string.google_play_link));
						return true;
					}
				});

		// contact
		findPreference(getString(R.string.settings_contact_us_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String deviceName = Utils.getDeviceName();
						User user = UserPrefsDao.getUser(getApplicationContext());
						String userName = "";
						if (user != null) {
							userName = user.getLogin();
						}
						String androidVer = android.os.Build.VERSION.RELEASE;
						// The body starts with two blank lines, followed by device name, Android
						// release and app version; if the version cannot be read it is left out
						// and the email is still composed.
						String composedMessage = "\n\n" + deviceName + "\nAndroid: " + androidVer;
						try {
							composedMessage += "\n"
									+ getString(
											R.string.settings_contact_us_email_app_ver,
											getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						EmailHelper.composeEmailWith(SettingsActivity.this, "contact@budgetapp.example",
								getString(R.string.settings_contact_us_email_subject) + userName, composedMessage);
						return true;
					}
				});

		// fanpage
		findPreference(getString(R.string.settings_visit_fanpage_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ContextUtils.showUrlPage(SettingsActivity.this, "http://facebook.com/budgetappfanpage");
						return true;
					}
				});

		// show friend
		findPreference(getString(R.string.settings_show_friend_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						displayShowFriendDialog();
						return true;
					}
				});

		// start month setup
		findPreference(getString(R.string.settings_month_start_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						displaySetMonthStartDialog();
						return true;
					}
				});

		updateSyncPrefTitle();

	}
	
	/**
	 * commit writes synchronously, so the flag is stored before the sync starts.
	 */
	private void saveSyncToSharedPrefs() {
		SharedPreferences prefs = getPreferences(0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("manual_sync_in_settings_occurred", true);
		editor.commit();
	}

	/**
	 * On API 14 and up the PIN preference is taken to be a SwitchPreference, below that a
	 * CheckBoxPreference; the listener is removed while the state is set and then restored.
	 */
	@TargetApi(14)
	private void setPinPreferenceChecked(boolean checked) {
		pinPref.setOnPreferenceChangeListener(null);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			SwitchPreference switchPref = (SwitchPreference) pinPref;
			switchPref.setChecked(checked);
		} else {
			CheckBoxPreference checkBox = (CheckBoxPreference) pinPref;
			checkBox.setChecked(checked);
		}
		pinPref.setOnPreferenceChangeListener(this);
	}

	private void saveNewPin(String pin) {
		UserPrefsDao.setCurrentUserPinCode(this, pin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Raised for the duration of the handling so onPreferenceChange skips the PIN switch until
		// it is cleared at the end.
		wasOnActivity = true;
		switch (requestCode) {
		case REQUEST_NEW_PIN: {
			if (resultCode == RESULT_OK) {
				// Only a non-empty PIN is stored; an empty one, or any result other than OK, turns
				// the switch back off.
				String newPin = data.getStringExtra("new_pin");
				if (!TextUtils.isEmpty(newPin)) {
					saveNewPin(newPin);
				} else {
					setPinPreferenceChecked(false);
					changingPasswordOccrred = true;
				}
			} else {
				setPinPreferenceChecked(false);
				changingPasswordOccrred = true;
			}
			break;
		}
		case REQUEST_PIN_CHECK: {
			// If the current PIN is not confirmed, the switch is turned back on, so the lock stays
			// enabled.
			if (resultCode != RESULT_OK) {
				setPinPreferenceChecked(true);
				checkingPasswordOccurred = true;
			}
			break;
		}
		default:
			break;
		}
		System.out.println("BACK");
		wasOnActivity = false;

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Turning the pin switch off asks for the current PIN. Turning it on asks for a new PIN.
		// Each of the two flags swallows one change in its own direction, the one caused by a
		// rollback; a change the other way shows that no such change is still to come, so it
		// clears the other flag.
		if ((preference == pinPref) && !wasOnActivity) {
			System.out.println("Changed for " + newValue);
			Intent intent = new Intent(this, PinActivity.class);
			if (newValue.equals(false)) {
				checkingPasswordOccurred = false;
				if (changingPasswordOccrred) {
					changingPasswordOccrred = false;
				} else {
					// check password
					intent.putExtra("action", PinActivity.ACTION_CHECK_PIN);
					startActivityForResult(intent, REQUEST_PIN_CHECK);
				}
			} else {
				changingPasswordOccrred = false;
				if (checkingPasswordOccurred) {
					checkingPasswordOccurred = false;
				} else {
					// changing pin
					intent.putExtra("action", PinActivity.ACTION_NEW_PIN);
					startActivityForResult(intent, REQUEST_NEW_PIN);
				}
			}

		}
		// Always accepts the change, so the switch shows the new state while PinActivity decides
		// whether it stays.
		return true;
	}
	
	private Preference accountPref;

	private void displayShowFriendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = getResources().getStringArray(R.array.showFriendOption);
		builder.setTitle(getString(R.string.show_friend_dialog_header));
		// An index of -1 preselects nothing; item 0 sends an SMS, item 1 opens an email with no
		// recipient, and item 2 copies the text and shows a toast.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				String message = getString(R.string.google_play_link);
				switch (item) {
				case 0:
					ContextUtils.sendSMS(SettingsActivity.this, message);
					break;
				case 1:
					EmailHelper.composeEmailWith(SettingsActivity.this, "",
							getString(R.string.show_friend_email_subject), message);
					break;
				case 2:
					ContextUtils.copyToClipBoard(SettingsActivity.this, message);
					Toast.makeText(SettingsActivity.this, R.string.show_friend_clipboard_toast_message,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	private void displaySetMonthStartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = getResources().getStringArray(R.array.monthStartOption);
		builder.setTitle(getString(R.string.set_month_start_header));
		// Days start at 1 and list positions at 0, so day d is position d - 1; item 14 stores day
		// 15.
		int checkedItem = UserPrefsDao.getMonthStart(this) - 1;
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				try {
					Setting ret = settingsDao.getSettingFromDb(dbHelper, SettingsDao.MONTH_START_DAY);
					ret.setValue(Integer.toString(item + 1));
					// The last pick decides the result: for example, opening with day 1 and
					// picking item 14 (day 15) gives RESULT_UPDATE_REQUIRED, and picking day 1
					// again afterwards sets RESULT_OK.
					if (startMonthStart == item + 1) {
						setResult(RESULT_OK, getIntent());
					} else {
						setResult(RESULT_UPDATE_REQUIRED, getIntent());
					}

					retMonthStart = item + 1;
					getIntent().putExtra(RET_MONTH_START, retMonthStart);
					
					settingsDao.insertOrUpdateByGUID(dbHelper, ret);
					updateSyncPrefTitle();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The user prefs are updated even when the database update throws.
				UserPrefsDao.setMonthStart(SettingsActivity.this, item + 1);
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	private void updateSyncPrefTitle() {
		// Reset first, so a failed count leaves logout without the confirmation dialog and the
		// title without a number.
		unsyncedOperationsDetected = false;
		Preference syncPref = findPreference(getString(R.string.settings_sync_test_key));
		String syncText = getString(R.string.settings_sync_test_title);
		try {
			SyncManager sm = new SyncManager(this);
			int itemToSync = sm.getNotSyncedItemsCount();
			if (itemToSync > 0) {
				// For example, 3 pending items turn the title into "<title> (3)".
				syncText += " (" + itemToSync + ")";
				unsyncedOperationsDetected = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		syncPref.setTitle(syncText);
	}

	@Override
	protected void onDestroy() {
		Utils.finishTask(logoutTask);
		super.onDestroy();
	}

	private void doLogout() {
		logoutTask = new LogoutTask(this);
		logoutTask.execute();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Revokes the Facebook session when the user's token is valid and ignores any error from that,
	 * then returns the result of UserTokenDao.logout.
	 */
	private class LogoutTask extends ResultTaskWithDialog<Void, Void> {

		public LogoutTask(Activity context) {
			super(context, R.string.settings_logout_wait);
		}

		@Override
		protected Result<Void> doInBackground(Void... params) {
			User user = UserPrefsDao.getUser(context);
			if (user.isFacebookTokenValid()) {
				try {
					getFacebook(user).logout(SettingsActivity.this);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return UserTokenDao.logout(SettingsActivity.this);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Drops the reference once the task ends, so onDestroy passes null to Utils.finishTask
			// after a finished logout.
			logoutTask = null;
		}

		@Override
		public void onSuccess(Result<Void> result) {
			super.onSuccess(result);
			// A successful logout replaces any earlier result with RESULT_LOGGED_OUT and closes
			// the screen.
			setResult(RESULT_LOGGED_OUT);
			finish();
		}

		@Override
		public void onError(Result<Void> result) {
			super.onError(result);
		}
	}

	/**
	 * Synchronization finished
	 */
	@Override
	public void onSyncSuccess() {
		// Both outcomes recount pending items, so the title and the logout check match the state
		// after the sync.
		updateSyncPrefTitle();
	}

	/**
	 * Synchronization finished with error
	 */
	@Override
	public void onSyncFailed() {
		updateSyncPrefTitle();
	}

	/**
	 * Builds a new Facebook client with the app ID and the user's stored access token each time it
	 * is called.
	 */
	public static Facebook getFacebook(User user) {
		Facebook facebook = new Facebook(FacebookConstants.getFacebookAppID());
		facebook.setAccessToken(user.getFacebookToken());
		return facebook;
	}

	
}
