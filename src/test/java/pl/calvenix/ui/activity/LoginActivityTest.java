/*
 * Exercises the login screen against the server that TestSupport.ensureServer provides, filling
 * the form of whichever fragment is visible in the login container. It covers registration,
 * logging out by clearing the stored user, wrong and right passwords, empty fields, an email
 * registered twice and the refused Facebook sign-in. A final case stores a user with a PIN and
 * shows that login goes through PinActivity before the main screen.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The form of the fragment shown in the login container. */
	private static View shownForm(LoginActivity activity) {
		// Login and register fragments share this container; the first visible child is the form
		// currently shown, or null if none is.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.loginContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				return container.getChildAt(i);
			}
		}
		return null;
	}

	private static void fill(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	@Test
	public void registerThenLogOutAndLogBackIn() throws Exception {
		TestSupport.ensureServer();
		// nanoTime makes the address new on each run, so registration never meets an account left
		// from an earlier run.
		String email = "reg" + System.nanoTime() + "@example.com";
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.registerItem);
		TestSupport.idle();
		View form = shownForm(activity);
		fill(form, R.id.usernameView, email);
		fill(form, R.id.passwordView, "pass1");
		fill(form, R.id.repeatPasswordView, "pass1");
		form.findViewById(R.id.registerButton).performClick();
		TestSupport.idle();
		// A successful registration starts MainActivity and stores the new login as the current
		// user.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, UserPrefsDao.getUser(context).getLogin());

		// Clearing the stored user acts as a logout, so a new LoginActivity shows its form instead
		// of moving on.
		UserPrefsDao.saveUser(context, null);
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		form = shownForm(activity);
		fill(form, R.id.usernameView, email);
		fill(form, R.id.passwordView, "wrong");
		form.findViewById(R.id.loginButton).performClick();
		TestSupport.idle();
		// The wrong-credentials error sits on the password field, and nothing is started.
		assertEquals(context.getString(R.string.login_fragment_error_wrong_credentials), ((TextView) form.findViewById(R.id.passwordView)).getError());
		assertNull(shadowOf(activity).getNextStartedActivity());

		fill(form, R.id.passwordView, "pass1");
		form.findViewById(R.id.loginButton).performClick();
		TestSupport.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndTakenEmailAreShownOnTheirFields() throws Exception {
		TestSupport.ensureServer();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View form = shownForm(activity);
		form.findViewById(R.id.loginButton).performClick();
		// With both fields empty, only the username field carries the empty-input error.
		assertEquals(context.getString(R.string.generic_error_empty_input), ((TextView) form.findViewById(R.id.usernameView)).getError());
		assertNull(((TextView) form.findViewById(R.id.passwordView)).getError());

		String email = "taken" + System.nanoTime() + "@example.com";
		shadowOf(activity).clickMenuItem(R.id.registerItem);
		TestSupport.idle();
		// The same email is registered twice, clearing the stored user after each pass; the first
		// pass succeeds, and the form is fetched again because the shown fragment may change in
		// between.
		for (int i = 0; i < 2; i++) {
			form = shownForm(activity);
			fill(form, R.id.usernameView, email);
			fill(form, R.id.passwordView, "p");
			fill(form, R.id.repeatPasswordView, "p");
			form.findViewById(R.id.registerButton).performClick();
			TestSupport.idle();
			UserPrefsDao.saveUser(context, null);
		}
		// The second attempt is refused, with the error shown on the username field.
		assertEquals(context.getString(R.string.register_fragment_error_user_exists), ((TextView) form.findViewById(R.id.usernameView)).getError());
	}

	@Test
	public void facebookSignInIsRefusedAndSaysSo() throws Exception {
		TestSupport.ensureServer();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shownForm(activity).findViewById(R.id.connectWithFacebookButton).performClick();
		TestSupport.idle();
		assertEquals("Facebook sign-in is not available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storedUserWithPinIsAskedForItBeforeTheMainScreen() throws Exception {
		// A stored user, a PIN of 1234 and the PIN setting turned on make LoginActivity start
		// PinActivity and finish itself.
		UserPrefsDao.saveUser(context, UserDao.createUser("pin@example.com", "x"));
		UserPrefsDao.setCurrentUserPinCode(context, "1234");
		UserPrefsDao.getCurrentUserSharedPrefs(context).edit().putBoolean(context.getString(R.string.settings_pin_key), true).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent pinIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PinActivity.class.getName(), pinIntent.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
		// Typing the right four digits on the PIN keypad leads on to MainActivity.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 }) {
			pin.findViewById(R.id.pinKeypad).findViewById(id).performClick();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
	}
}
