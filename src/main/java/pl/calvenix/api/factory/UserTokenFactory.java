/*
 * Builds a UserToken from a JSON response by reading "token" and the "token_expire" lifetime in
 * seconds, which becomes an expiry on the device clock; the "email" key is read only when
 * readFacebookEmail is true.
 */
package pl.calvenix.api.factory;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.api.entity.UserToken;
import pl.calvenix.util.JsonUtils;

public class UserTokenFactory {

	public static UserToken createFromJSON(JSONObject jsonDataObject, boolean readFacebookEmail) throws JSONException {
		UserToken userToken = new UserToken();
		userToken.setToken(JsonUtils.getString(jsonDataObject, "token"));
		userToken.setExpireIn(JsonUtils.getLong(jsonDataObject, "token_expire"));
		if (readFacebookEmail) {
			userToken.setFacebookEmail(JsonUtils.getString(jsonDataObject, "email"));
		}
		return userToken;
	}
}
