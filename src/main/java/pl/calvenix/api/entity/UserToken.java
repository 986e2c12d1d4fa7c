/*
 * Stores an API token with its expiry and an optional Facebook email; the token is valid only
 * while it is non-empty and not yet expired.
 */
package pl.calvenix.api.entity;

import android.os.SystemClock;
import android.text.TextUtils;

public class UserToken {
	private String token;
	private long expireDate;
	private String facebookEmail;
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
	
	/**
	 * Expiry is kept in milliseconds on the elapsedRealtime clock: setExpireIn(3600) at elapsed
	 * 10,000 ms stores 3,610,000.
	 */
	public void setExpireIn(long expireInSec) {
		setExpireDate(SystemClock.elapsedRealtime() + 1000L * expireInSec);
	}
	
	public void setFacebookEmail(String facebookEmail) {
		this.facebookEmail  = facebookEmail;
	}
	
	public String getToken() {
		return token;
	}
	
	public long getExpireDate() {
		return expireDate;
	}
	
	public boolean isValid() {
		return !TextUtils.isEmpty(getToken()) && !isExpired();
	}
	
	/**
	 * A token whose expiry was never set keeps 0 and therefore counts as expired.
	 */
	public boolean isExpired() {
		return expireDate <= SystemClock.elapsedRealtime();
	}
	
	public String getFacebookEmail() {
		return facebookEmail;
	}
}
