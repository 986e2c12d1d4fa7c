/*
 * Wraps Dao's JSON call in the API's response envelope. getResult adds the standard parameters,
 * sends a POST, reads the "code" field and hands the "response" object to the subclass's parseData
 * to build the typed payload.
 */
package pl.calvenix.api.dao.generic;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.api.entity.MyNameValuePair;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.util.JsonUtils;

public abstract class ResultDao<T> {

	public Result<T> getResult(final Context context, final String url, final List<MyNameValuePair> params, final boolean usesAuthentication) {
		List<MyNameValuePair> paramsLocal = params;
		if (paramsLocal == null)
			paramsLocal = new ArrayList<MyNameValuePair>();
		if (usesAuthentication) {
			// getUserToken never returns null; with no stored token an empty token string is sent.
			UserToken userToken = UserPrefsDao.getUserToken(context);
			paramsLocal.add(new MyNameValuePair("token", userToken.getToken()));
		}
		paramsLocal.add(new MyNameValuePair("os", "a"));
		Result<T> result = new Result<T>();
		try {
			JSONObject json = Dao.getJSONfromURLOrThrow(context, url, paramsLocal);
			if (json != null) {
				result.setCode(JsonUtils.getString(json, "code"));
				// "context" is read only for codes that are not ok, and if it is missing a
				// JSONException follows.
				if (!result.isOk()) {
					result.setContext(json.getJSONObject("context"));
				}
				// The response is parsed whatever the code; a missing "response" object raises a
				// JSONException.
				T response = parseData(json.getJSONObject("response"));
				result.setResponse(response);
			}
		} catch (Dao.NoInternetException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			// an ok code without a readable response is no success
			if (result.isOk())
				result.setCode(Result.CODE_INTERNAL_ERROR);
		}
		return result;
	}
	
	public abstract T parseData(JSONObject jsonObject) throws JSONException;

}
