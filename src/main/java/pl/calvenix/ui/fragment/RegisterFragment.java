/*
 * Shows a sign-up form and registers a new account through a background task that shows a progress
 * dialog. Input is checked locally first: an empty username, an empty password and a mismatched
 * repeat are reported on the matching field in that order, one at a time. On success the inherited
 * logged-in listener is called. A user-exists error is shown on the username field, and other
 * errors go to the base task handling. A Facebook button hands off to LoginActivity when that is
 * the host activity.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.calvenix.R;
import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.api.tasks.ResultTaskWithDialog;
import pl.calvenix.ui.activity.LoginActivity;
import pl.calvenix.util.Utils;

public class RegisterFragment extends GenericLoginFBFragment {
    private TextView usernameView;
    private TextView passwordView;
    private TextView repeatPasswordView;

    private View connectWithFacebookButton;
    private View registerButton;

    /**
     * Non-null while a registration runs. onFinish resets it, so taps during a running request are
     * ignored.
     */
    private RegisterTask registerTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment, null);

        usernameView = (TextView) view.findViewById(R.id.usernameView);
        passwordView = (TextView) view.findViewById(R.id.passwordView);
        repeatPasswordView = (TextView) view.findViewById(R.id.repeatPasswordView);
        registerButton = view.findViewById(R.id.registerButton);

        connectWithFacebookButton = view.findViewById(R.id.connectWithFacebookButton);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToRegister();
            }
        });

        connectWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any other host activity the button does nothing.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).initConnectToFacebook();
                }
            }
        });

        setHasOptionsMenu(true);

        return view;
    }

    private void tryToRegister() {
        if (registerTask != null) {
            return;
        }

        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();
        String repeatPassword = repeatPasswordView.getText().toString();

        // Errors from a previous attempt are cleared before validating, so only the current
        // problem shows.
        usernameView.setError(null);
        passwordView.setError(null);
        repeatPasswordView.setError(null);

        // Only the first failing check is flagged, and the repeat field is compared by exact
        // string equality.
        if (TextUtils.isEmpty(username)) {
            Utils.setViewError(usernameView, R.string.generic_error_empty_input);
        } else if (TextUtils.isEmpty(password)) {
            Utils.setViewError(passwordView, R.string.generic_error_empty_input);
        } else if (!password.equals(repeatPassword)) {
            Utils.setViewError(repeatPasswordView, R.string.generic_error_password_do_not_match);
        } else {
            // The task is stored before it runs, which blocks a second start until onFinish.
            registerTask = new RegisterTask(getActivity());
            // doInBackground reads the arguments back by position: username, password, then the
            // literal third value.
            registerTask.execute(username, password, "PLN");
        }
    }

    private class RegisterTask extends ResultTaskWithDialog<String, UserToken> {

        public RegisterTask(Activity context) {
            super(context, R.string.register_fragment_register_wait);
        }

        @Override
        protected Result<UserToken> doInBackground(String... params) {
            return UserTokenDao.register(getActivity(), params[0], params[1], params[2]);
        }

        @Override
        public void onFinish() {
            // Resetting the field here lets the user try again after either success or error.
            super.onFinish();
            registerTask = null;
        }

        @Override
        public void onSuccess(Result<UserToken> result) {
            super.onSuccess(result);
            onLoggedInListener.onLoggedIn();
        }

        @Override
        public void onError(Result<UserToken> result) {
            // Only this result code gets a field error. Any other code, including null, uses the
            // base class error handling.
            if ("user_exists_error".equals(result.getCode())) {
                Utils.setViewError(usernameView, R.string.register_fragment_error_user_exists);
            } else {
                super.onError(result);
            }
        }
    }


    /**
     * Sets the action bar title and subtitle for this form and enables the home button as up.
     */
    public void refreshTitle(SherlockFragmentActivity context) {
        context.getSupportActionBar().setTitle(R.string.register_fragment_title);
        context.getSupportActionBar().setSubtitle(R.string.register_fragment_subtitle);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context.getSupportActionBar().setHomeButtonEnabled(true);
    }
}
