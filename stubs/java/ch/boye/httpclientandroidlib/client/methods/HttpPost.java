// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

/**
 * POST request; the body is a multipart form, or empty when no entity is set.
 */
public class HttpPost extends HttpRequestBase {
	private MultipartEntity entity;

	public HttpPost(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	public void setEntity(MultipartEntity entity) {
		this.entity = entity;
	}

	public MultipartEntity getEntity() {
		return entity;
	}
}
