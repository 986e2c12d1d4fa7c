/*
 * Collects a username and password, checks that both are non-empty, then runs a background login
 * task that asks for a user token while a wait dialog shows. The loginTask field keeps only one
 * attempt in flight: tryToLogin does nothing while it is set, and the task's onFinish clears it.
 * On success the inherited onLoggedInListener is told. An "unauthorized_error" result marks the
 * password field, and any other error goes to the base task's handling. The Facebook button hands
 * off to the host activity, but only when that host is a LoginActivity.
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
import pl.calvenix.api.dao.UserDao;
import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.api.tasks.ResultTaskWithDialog;
import pl.calvenix.ui.activity.LoginActivity;
import pl.calvenix.util.Utils;

public class LoginFragment extends GenericLoginFBFragment {

    private TextView usernameView;
    private TextView passwordView;
    private LoginTask loginTask;
    private View loginButton;
    private View connectWithFacebookButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.login_fragment, null);

        usernameView = (TextView) view.findViewById(R.id.usernameView);
        passwordView = (TextView) view.findViewById(R.id.passwordView);

        loginButton = view.findViewById(R.id.loginButton);
        connectWithFacebookButton = view.findViewById(R.id.connectWithFacebookButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToLogin();

            }
        });
        connectWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that is not a LoginActivity has no Facebook flow, so the click is ignored
                // there.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).initConnectToFacebook();
                }
            }
        });

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Does nothing while a login task is pending, so repeated taps during a request are dropped.
     * The username is checked first: if both fields are empty, only the username shows an error.
     */
    private void tryToLogin() {
        if (loginTask == null) {
            //validate
            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();

            // Old errors are cleared so that only the field failing this attempt is marked.
            usernameView.setError(null);
            passwordView.setError(null);

            if (TextUtils.isEmpty(username)) {
                Utils.setViewError(usernameView, R.string.generic_error_empty_input);
            } else if (TextUtils.isEmpty(password)) {
                Utils.setViewError(passwordView, R.string.generic_error_empty_input);
            } else {
                doLogin(UserDao.createUser(username, password));

            }
        }
    }

    /**
     * The task is stored before it runs, so a tap that arrives afterwards sees a pending attempt
     * and is ignored.
     */
    private void doLogin(User user) {
        loginTask = new LoginTask(getActivity());
        loginTask.execute(user);
    }

    /**
     * Sets the login title and subtitle on the given activity's action bar and turns off the home
     * and up affordances.
     */
    public void refreshTitle(SherlockFragmentActivity context) {
        context.getSupportActionBar().setTitle(R.string.login_fragment_title);
        context.getSupportActionBar().setSubtitle(R.string.login_fragment_subtitle);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        context.getSupportActionBar().setHomeButtonEnabled(false);

    }

    /**
     * Background login taking a User and producing a UserToken, with a wait dialog showing the
     * login_fragment_login_wait text.
     */
    private class LoginTask extends ResultTaskWithDialog<User, UserToken> {

        public LoginTask(Activity context) {
            super(context, R.string.login_fragment_login_wait);
        }

        @Override
        protected Result<UserToken> doInBackground(User... params) {
            // Only the first argument is used; doLogin always passes exactly one user.
            return UserTokenDao.login(getActivity(), params[0]);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Clearing the guard lets tryToLogin start a new attempt; until this runs, taps are
            // ignored.
            loginTask = null;
        }

        @Override
        public void onSuccess(Result<UserToken> response) {
            super.onSuccess(response);
            onLoggedInListener.onLoggedIn();
        }

        @Override
        public void onError(Result<UserToken> response) {
            // Wrong credentials are shown inline on the password field instead of through the base
            // handling. The constant-first equals also handles a null code.
            if ("unauthorized_error".equals(response.getCode())) {
                Utils.setViewError(passwordView, R.string.login_fragment_error_wrong_credentials);
            } else {
                super.onError(response);
            }
        }

    }
}
