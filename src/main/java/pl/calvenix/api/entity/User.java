/*
 * Holds either login credentials or Facebook sign-in data for one user, and reports whether each
 * set is usable. getStringToBeHashed picks the identity that DbHelper hashes into the per-user
 * database file name.
 */
package pl.calvenix.api.entity;

import android.text.TextUtils;

public class User {
	private String login;
	private String passwordMD5;
	private String facebookToken;
	private String facebookEmail;
	
	public void setLogin(String login) {
		this.login = login;
	}
	
	public void setPasswordMD5(String passwordMD5) {
		this.passwordMD5 = passwordMD5;
	}
	
	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}
	
	public void setFacebookEmail(String facebookEmail) {
		this.facebookEmail = facebookEmail;
	}
	
	public String getLogin() {
		return this.login;
	}
	
	public String getPasswordMD5() {
		return this.passwordMD5;
	}
	
	public String getFacebookToken() {
		return this.facebookToken;
	}
	
	public String getFacebookEmail() {
		return this.facebookEmail;
	}
	
	public boolean areCredentialsValid() {
		return !TextUtils.isEmpty(getLogin())
				&& !TextUtils.isEmpty(getPasswordMD5());
	}
	
	public boolean isFacebookTokenValid() {
		return !TextUtils.isEmpty(getFacebookToken());
	}

	/**
	 * Prefers a non-empty login, then a non-empty Facebook email, and returns null when both are
	 * empty; DbHelper turns that null into NoSuchDbException.
	 */
	public String getStringToBeHashed() {
		return !TextUtils.isEmpty(getLogin()) ? getLogin() : !TextUtils.isEmpty(getFacebookEmail()) ? getFacebookEmail() : null;
	}
}
