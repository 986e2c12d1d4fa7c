/*
 * Builds User credential objects and turns them into the request parameter the API expects.
 * createUser stores only an MD5 hash of the password, not the password itself. createAuthPair
 * joins the login and that hash as "login:hash", Base64-encodes it, and puts it under the key
 * "auth".
 */
package pl.calvenix.api.dao;

import ch.boye.httpclientandroidlib.androidextra.Base64;

import pl.calvenix.api.entity.MyNameValuePair;
import pl.calvenix.api.entity.User;
import pl.calvenix.util.Utils;

public class UserDao {

	public static final User createUser(String login, String password) {
		User newUser = new User();
		newUser.setLogin( login );
		newUser.setPasswordMD5( Utils.MD5Hash( password ) );
		newUser.setFacebookToken( null );
		return newUser;
	}

	public static final User createUserForFacebook( String token ) {
		User newUser = new User();
		newUser.setLogin( null );
		newUser.setPasswordMD5( null );
		newUser.setFacebookToken( token );
		newUser.setFacebookEmail( null );
		return newUser;
	}


	public static final MyNameValuePair createAuthPair(User user) {
		String key = "auth";
		// trim removes the line break that Base64.DEFAULT appends to the encoded text.
		String value = Base64.encodeToString( ( user.getLogin() + ":" + user.getPasswordMD5() ).getBytes(), Base64.DEFAULT ).trim();
		MyNameValuePair result = new MyNameValuePair( key, value );
		return result;
	}

}
