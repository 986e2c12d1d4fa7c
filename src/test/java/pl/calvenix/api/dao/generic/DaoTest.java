/*
 * Tests of the HTTP layer. A refused connection must surface as NoInternetException, a full
 * registration and sync must never write the session token to the log, and a reply that says ok
 * but has no response object must not count as success.
 */
package pl.calvenix.api.dao.generic;

import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pl.calvenix.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Test(expected = Dao.NoInternetException.class)
	public void unreachableServerThrowsNoInternet() throws Exception {
		// Binding to port 0 takes a free port, and closing it leaves a port with nothing
		// listening, so the connection is refused at once.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		Dao.getJSONfromURLOrThrow(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closed.getLocalPort() + "/api/v1/", null);
	}

	@Test
	public void sessionTokenStaysOutOfTheLog() throws Exception {
		// Registration and sync send requests that carry the token, so any logging of it would
		// show up in ShadowLog.
		TestSupport.newSyncedUser();
		String token = UserPrefsDao.getUserToken(RuntimeEnvironment.getApplication()).getToken();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// String.valueOf keeps a null message from throwing.
			assertFalse(item.msg, String.valueOf(item.msg).contains(token));
		}
	}

	/** A reply with code ok but no response object is no success. */
	@Test
	public void okWithoutResponseIsNotOk() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"code\":\"ok\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// parseData hands back the raw JSON, so only the envelope check decides isOk.
			ResultDao<JSONObject> dao = new ResultDao<JSONObject>() {
				@Override
				public JSONObject parseData(JSONObject jsonObject) {
					return jsonObject;
				}
			};
			assertFalse(dao.getResult(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", null, false).isOk());
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}
}
