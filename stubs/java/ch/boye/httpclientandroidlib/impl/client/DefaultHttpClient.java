// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.impl.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

/**
 * Sends requests through the platform's HttpURLConnection (HTTPS with the platform's normal
 * certificate and host name checks). The status code is not interpreted: the body of an error
 * answer is returned like any other.
 */
public class DefaultHttpClient implements HttpClient {

	public HttpResponse execute(HttpRequestBase request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI()).openConnection();
		connection.setRequestMethod(request.getMethod());
		if (request instanceof HttpPost) {
			MultipartEntity entity = ((HttpPost) request).getEntity();
			connection.setDoOutput(true);
			if (entity != null) {
				connection.setRequestProperty("Content-Type", entity.getContentType());
			}
			OutputStream out = connection.getOutputStream();
			if (entity != null) {
				entity.writeTo(out);
			}
			out.close();
		}
		InputStream content;
		if (connection.getResponseCode() >= 400) {
			content = connection.getErrorStream();
		} else {
			content = connection.getInputStream();
		}
		// The entity is never null here, unlike the library's, which is null when there is no
		// body.
		final InputStream stream = content != null ? content : new ByteArrayInputStream(new byte[0]);
		final HttpEntity responseEntity = new HttpEntity() {
			public InputStream getContent() {
				return stream;
			}
		};
		return new HttpResponse() {
			public HttpEntity getEntity() {
				return responseEntity;
			}
		};
	}
}
