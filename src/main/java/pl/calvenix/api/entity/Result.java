/*
 * Carries the outcome of an API call as a status code string, an optional JSON context and a typed
 * response payload. A new Result starts with the internal-error code, so isOk reports success only
 * after setCode(CODE_OK) is called. ResultTask reads isOk to choose between its success and error
 * callbacks, and shows the code string itself as the error text.
 */
package pl.calvenix.api.entity;

import org.json.JSONObject;

public class Result<T> {
	public static final String CODE_OK = "ok";
	public static final String CODE_VALIDATION_ERROR = "validation_error";
	public static final String CODE_TOKEN_EXPIRED_ERROR = "token_expired_error";
	public static final String CODE_API_VERSION_DEPREACATED_ERROR = "api_version_depreacated_error";
	public static final String CODE_INTERNAL_ERROR = "internal_error";
	public static final String CODE_USER_EXISTS_ERROR = "user_exists_error";
	public static final String CODE_INVALID_LANG_ERROR = "invalid_lang_error";
	public static final String CODE_INVALID_CURRENCY_ERROR = "invalid_currency_error";
	public static final String CODE_UNAUTHORIZED_ERROR = "unauthorized_error";
	public static final String CODE_OBJECT_DOES_NOT_EXIST_ERROR = "object_does_not_exist_error";
	public static final String CODE_FACEBOOK_CONNECT_ERROR = "facebook_connect_error";
	public static final String CODE_INVALID_FACEBOOK_SESSION_ERROR = "invalid_facebook_session_error";
	public static final String CODE_CANNOT_MODIFY_SYSTEM_GROUP = "cannot_modify_system_group";
	public static final String CODE_CANNOT_REMOVE_SYSTEM_GROUP = "cannot_remove_system_group";
	public static final String CODE_ACTION_NOT_AVAILABLE_ERROR = "action_not_available_error";
	
	public String code;
	public JSONObject context;
	public T response;
	
	/**
	 * Because the default is the internal-error code, a result returned without its code ever
	 * being set counts as a failure.
	 */
	public Result() {
		setCode(CODE_INTERNAL_ERROR);
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setContext(JSONObject context) {
		this.context = context;
	}
	
	public void setResponse(T response) {
		this.response = response;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * A null argument gives false rather than being compared with the stored code.
	 */
	public boolean isCodeEquals(String code) {
		return code != null ? code.equals(getCode()) : false;
	}
	
	public boolean isOk() {
		return CODE_OK.equals(getCode());
	}
	
	public JSONObject getContext() {
		return context;
	}
	
	public T getResponse() {
		return response;
	}
}
