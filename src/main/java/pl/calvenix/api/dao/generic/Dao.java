/*
 * Sends requests to the service's JSON API and turns the responses into a JSONObject or a Bitmap.
 * When a parameter list is given, each pair becomes a string part of a multipart POST; when it is
 * null, a plain GET is sent. Both JSON methods share one path: getJSONfromURL calls
 * getJSONfromURLOrThrow and turns a connectivity failure into null. That path asks getHttpClient
 * for a client on every request. isConnectedToNetwork is a separate check that needs no request
 * and asks the system ConnectivityManager.
 */
package pl.calvenix.api.dao.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.BuildConfig;
import pl.calvenix.api.entity.MyNameValuePair;

public class Dao {
	
	/**
	 * Follows the build type, so request parameter names and raw response bodies reach logcat only
	 * in debug builds.
	 */
	public static final boolean showDebugWebInfo = BuildConfig.DEBUG;
	
	public static final boolean production = true;

	public static final String COOKIE_ORIGIN = "finance-service.example";
	
	public static final String URL = "https://" + COOKIE_ORIGIN + "/api/v1/";
	
	/**
	 * Every endpoint constant appends its action name to this prefix, so URL_LOGIN is URL followed
	 * by "?action=login".
	 */
	public static final String URL_API = URL + "?action=";
	
	public static final String URL_LOGIN = URL_API + "login";
	
	public static final String URL_LOGIN_FB = URL_API + "loginViaFacebook";
	
	public static final String URL_REGISTER = URL_API + "registerNewUser";
	
	public static final String URL_LOGOUT = URL_API + "logout";
	
	public static final String URL_SYNC = URL_API + "sync";
	
	public static final String URL_SYSTEM_SETTINGS = URL_API + "getSystemSettings";

	/**
	 * Checked, so callers of getJSONfromURLOrThrow must handle it; it is raised only when
	 * executing the request throws an IOException.
	 */
	public static class NoInternetException extends Exception {
		private static final long serialVersionUID = -3293874933055446293L;
	}

	/**
	 * Downloads and decodes JSON from specified URL. Returns null if there are any errors.
	 */
	public static JSONObject getJSONfromURL(final Context context, final String url, final List<MyNameValuePair> params) {
		JSONObject jsonObject = null;
		try {
			// A connectivity failure and a bad or unparsable response both come back as null here,
			// so the caller cannot tell them apart.
			jsonObject = getJSONfromURLOrThrow(context, url, params);
		} catch (NoInternetException ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}


	/**
	 * Downloads and decodes JSON from specified URL. If there are any connectivity problems throws {@link NoInternetException}
	 */
	public static JSONObject getJSONfromURLOrThrow(final Context context, final String url, final List<MyNameValuePair> params) throws NoInternetException {
		JSONObject jObj = null;
		try {
			HttpRequestBase request;
			// Only null selects GET; an empty list still sends a POST, with an empty multipart
			// body.
			if (params != null) {
				HttpPost httpMethod = new HttpPost(url);
				request = httpMethod;

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				String reqString = "";
				if (params != null) {
					for (int j = 0; j < params.size(); j++) {
						NameValuePair pair = params.get(j);
						// parameter values (tokens, passwords) are kept out of the log
						reqString += pair.getName() + ":***\n";
						entity.addPart(pair.getName(), new StringBody(pair.getValue()));
					}
				}
				reqString = "======== REQUEST: " + url + " ========\n" + reqString + "\n=======================";
				if (showDebugWebInfo)
					Log.d("post request", reqString);
				httpMethod.setEntity(entity);
			} else {
				request = new HttpGet(url);
			}

			HttpClient httpClient = getHttpClient();
			HttpResponse response;
			try {
				// Only an IOException from execute becomes NoInternetException; one thrown later
				// while reading the body falls to the generic catch and yields null.
				response = httpClient.execute(request);
			} catch (IOException e) {
				e.printStackTrace();
				throw new NoInternetException();
			}
			HttpEntity httpEntity = response.getEntity();
			InputStream is = httpEntity.getContent();
			StringBuilder sb = new StringBuilder();
			try {
				// readLine strips line terminators, so each line is rejoined with "\n"; a body
				// sent with CRLF endings reaches the parser with LF only.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")), 8);
				String tmp;
				while((tmp = reader.readLine()) != null) {
					sb.append(tmp + "\n");
				}
			} finally {
				// Closing in finally releases the response stream even when reading fails partway.
				is.close();
			}

			String json = sb.toString();
			String infoLog = "======== RESULT: " + url + " ========\n" + json + "\n=======================";
			if (showDebugWebInfo)
				Log.d("json result", infoLog);

			// A body that is not a JSON object, such as an array or an HTML error page, throws
			// JSONException here and the method returns null.
			jObj = new JSONObject(json);
		} catch (NoInternetException ex) {
			throw ex;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jObj;
	}

	public static Bitmap getBitmapFromUrl(final String url) {
		try {
			// Images are fetched with a POST that carries no body.
			HttpPost httpPost = new HttpPost(url);

			HttpClient httpClient = getHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			try {
				// decodeStream gives null for data it cannot decode, so null comes back both for
				// undecodable images and for any exception.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				return bitmap;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static HttpClient getHttpClient() {
		// A client is requested from HttpsHelper on each call rather than cached in this class.
		DefaultHttpClient client = HttpsHelper.getNewHttpClient();
		return client;
	}
	
	
	
	public static boolean isConnectedToNetwork(final Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		// False when the service is unavailable or there is no active network; a network still
		// connecting counts as connected.
		if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
			isConnected = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return isConnected;
	}
}
