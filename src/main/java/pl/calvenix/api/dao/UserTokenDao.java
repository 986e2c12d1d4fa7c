/*
 * Wraps the account API calls: login, Facebook login, registration, logout and system settings.
 * Each method builds its query parameters and gives an anonymous ResultDao a parseData that turns
 * the response JSON into the result type. It then calls getResult on a fixed endpoint. When a
 * result reports ok, the login and register methods store the user and token through UserPrefsDao,
 * and logout clears them and stops reminders.
 */
package pl.calvenix.api.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.api.dao.generic.ResultDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.MyNameValuePair;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.api.factory.UserTokenFactory;
import pl.calvenix.receiver.ReminderReceiver;
import pl.calvenix.util.JsonUtils;
import pl.calvenix.util.ReminderUtils;

public class UserTokenDao {

	/**
	 * Authenticates with the single auth pair built from the user's login and password hash. On
	 * success, the given credentials object itself is saved as the current user.
	 */
	public static Result<UserToken> login(Context context, User usersCredentials) {
		List<MyNameValuePair> apiQueryParams = new ArrayList<MyNameValuePair>();
		apiQueryParams.add( UserDao.createAuthPair( usersCredentials ) );
		
		ResultDao<UserToken> resultDao = new ResultDao<UserToken>() {

			@Override
			public UserToken parseData(JSONObject jsonData) throws JSONException {
				return UserTokenFactory.createFromJSON( jsonData, false); 
			}
		};
		String apiMethod = "https://finance-app.example/api/v1/?action=login";
		Result<UserToken> result = resultDao.getResult(context, apiMethod, apiQueryParams, false);
		
		if(result.isOk()){
			UserPrefsDao.saveUser(context, usersCredentials);
			// The user is saved even when the response carries no token; the token is saved only
			// if one was parsed.
			if(result.getResponse() != null)
				UserPrefsDao.saveUserToken(context, result.getResponse());
		}
		return result;

	}

	/**
	 * Expects a user from UserDao.createUserForFacebook and sends only its Facebook token. On
	 * success it fills in the email returned by the server before saving that user.
	 */
	public static Result<UserToken> loginViaFacebook(Context context, User user) {
		List<MyNameValuePair> apiQueryParams = new ArrayList<MyNameValuePair>();
		apiQueryParams.add( new MyNameValuePair( "access_token", user.getFacebookToken() ) );
		
		ResultDao<UserToken> resultDao = new ResultDao<UserToken>() {

			@Override
			public UserToken parseData(JSONObject jsonData) throws JSONException {
				return UserTokenFactory.createFromJSON(jsonData, true);
			}
		};
		String apiMethod = "https://finance-app.example/api/v1/?action=loginViaFacebook";
		Result<UserToken> result = resultDao.getResult(context, apiMethod, apiQueryParams, false);
		
		//no facebook session
		UserToken userToken = result.getResponse();
		// A null token or an empty email replaces whatever code the server returned with this
		// error code.
		if ( userToken == null || TextUtils.isEmpty(userToken.getFacebookEmail())){
			result.setCode("invalid_facebook_session_error") ;
		}
		
		if(result.isOk()){
			user.setFacebookEmail(userToken.getFacebookEmail());
			UserPrefsDao.saveUser(context, user);
			UserPrefsDao.saveUserToken(context, userToken);
		}
		return result;
	}
	
	/**
	 * The API receives the email, password and currency as given. The locally saved user is built
	 * by createUser, so it keeps the password's MD5 hash instead.
	 */
	public static Result<UserToken> register(Context context, String email, String pass, String currency) {
		List<MyNameValuePair> apiQueryParams = new ArrayList<MyNameValuePair>();
		apiQueryParams.add( new MyNameValuePair( "user_email", email ) );
		apiQueryParams.add( new MyNameValuePair( "user_pass", pass ) );
		apiQueryParams.add( new MyNameValuePair( "user_currency", currency ) );
		
		ResultDao<UserToken> resultDao = new ResultDao<UserToken>() {

			@Override
			public UserToken parseData(JSONObject jsonData) throws JSONException {
				return UserTokenFactory.createFromJSON( jsonData, false); 
			}
		};
		String apiMethod = "https://finance-app.example/api/v1/?action=registerNewUser";
		Result<UserToken> result = resultDao.getResult(context, apiMethod, apiQueryParams, false);
		
		if(result.isOk()){
			UserPrefsDao.saveUser(context, UserDao.createUser(email, pass));
			if(result.getResponse() != null)
				UserPrefsDao.saveUserToken(context, result.getResponse());
		}
		return result;
	}

	/**
	 * Sends no parameters and ignores the response body, since parseData returns null.
	 */
	public static Result<Void> logout(Context context) {
		List<MyNameValuePair> apiQueryParams = new ArrayList<MyNameValuePair>();

		ResultDao<Void> resultDao = new ResultDao<Void>() {

			@Override
			public Void parseData(JSONObject jsonData) throws JSONException {
				return null;
			}
		};
		String apiMethod = "https://finance-app.example/api/v1/?action=logout";
		Result<Void> result = resultDao.getResult(context, apiMethod, apiQueryParams, true);
		
		result.setCode("ok");
		if(result.isOk()){
			// Pending reminder ids and the alarm are dropped together with the stored user and
			// token.
			ReminderReceiver.clearCashFlowGuidsToBeNotified();
			ReminderUtils.stopAlarmManager(context);
			//user is logged out regardless of the API response
			UserPrefsDao.saveUser(context, null);
			UserPrefsDao.saveUserToken(context, null);
		}
		return result;
	}

	/**
	 * @return A pair with facebook app id as the left value, and facebook app permissions as the right value.
	 */	
	public static Result<Pair<String, String[]>> getSystemSettings(Context context) {
		List<MyNameValuePair> apiQueryParams = new ArrayList<MyNameValuePair>();

		ResultDao<Pair<String, String[]>> resultDao = new ResultDao<Pair<String, String[]>>() {

			@Override
			public Pair<String, String[]> parseData(JSONObject jsonData) throws JSONException {
				// org.json throws JSONException here when the key is absent or does not hold an
				// array.
				JSONArray array = jsonData.getJSONArray("facebook_app_permissions");
				String[] permissions = null;
				if(array!=null){
					permissions = new String[ array.length() ];
					for(int i=0; i<array.length(); i++){
						permissions[i] = array.getString(i);
					}
				}
				String appId = JsonUtils.getString(jsonData, "facebook_app_id");
				// The right side is never null: without an array it falls back to an empty one.
				// For example, ["email","public_profile"] gives a two-element array.
				return new Pair<String, String[]>(appId, permissions!=null ? permissions : new String[0]);
			}
		};
		String apiMethod = "https://finance-app.example/api/v1/?action=getSystemSettings";
		Result<Pair<String, String[]>> result = resultDao.getResult(context, apiMethod, apiQueryParams, false);
		return result;
	}
	
}
