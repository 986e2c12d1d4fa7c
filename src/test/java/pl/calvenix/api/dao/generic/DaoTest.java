package pl.calvenix.api.dao.generic;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	@Test(expected = Dao.NoInternetException.class)
	public void unreachableServerThrowsNoInternet() throws Exception {
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		Dao.getJSONfromURLOrThrow(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closed.getLocalPort() + "/api/v1/", null);
	}
}
