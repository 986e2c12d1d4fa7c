package pl.calvenix.api.dao.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import pl.calvenix.api.entity.MyNameValuePair;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private HttpServer server;
	private String url;
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					InputStream in = exchange.getRequestBody();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					synchronized (requests) {
						requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
								+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("US-ASCII"));
					}
					byte[] reply = "{\"code\":\"ok\",\"response\":{}}".getBytes(Charset.forName("UTF-8"));
					exchange.sendResponseHeaders(200, reply.length);
					OutputStream out = exchange.getResponseBody();
					out.write(reply);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndMultipartPostReachTheServer() throws Exception {
		JSONObject got = Dao.getJSONfromURLOrThrow(RuntimeEnvironment.getApplication(), url + "?action=a", null);
		assertEquals("ok", got.getString("code"));
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /api/v1/?action=a\n"));

		List<MyNameValuePair> params = Arrays.asList(new MyNameValuePair("auth", "dXNlcg=="), new MyNameValuePair("os", "a\u0142"));
		JSONObject posted = Dao.getJSONfromURLOrThrow(RuntimeEnvironment.getApplication(), url + "?action=login", params);
		assertEquals("ok", posted.getString("code"));
		String[] lines = requests.get(1).split("\n", 3);
		assertEquals("POST /api/v1/?action=login", lines[0]);
		assertTrue(lines[1], lines[1].startsWith("multipart/form-data; boundary="));
		String boundary = lines[1].replaceAll(".*boundary=([^;]*).*", "$1");
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"auth\"\r\n\r\ndXNlcg==\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"os\"\r\n\r\na?\r\n"
				+ "--" + boundary + "--\r\n", lines[2]);
	}

	@Test(expected = Dao.NoInternetException.class)
	public void unreachableServerThrowsNoInternet() throws Exception {
		server.stop(0);
		Dao.getJSONfromURLOrThrow(RuntimeEnvironment.getApplication(), url, null);
	}
}
