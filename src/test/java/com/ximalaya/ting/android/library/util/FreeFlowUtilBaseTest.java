/*
 * Robolectric tests for FreeFlowUtilBase's network typing and proxy choice. setUp points the
 * class's static context at the test application and makes a connected mobile network the active
 * one; each test then changes that shadow network or the class's static proxy fields. The proxy
 * test reads what the connection really sends through requestHead, which serves one request on a
 * loopback socket.
 */
package com.ximalaya.ting.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FreeFlowUtilBaseTest {
	private NetworkInfo mobile;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Set on every run because Robolectric gives each test a fresh application.
		FreeFlowUtilBase.mContext = app;
		mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo("cmnet");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
	}

	@Test
	public void getNetTypeTellsNetFromWapFromOther() {
		// The checks run in sequence on one network: the lower-case extra info reads as NET, the
		// upper-case WAP one as WAP, a missing extra info also as WAP, and switching the type to
		// Wi-Fi gives OTHER.
		assertEquals(FreeFlowUtilBase.TYPE_NET, FreeFlowUtilBase.getNetType());
		shadowOf(mobile).setExtraInfo("CMWAP");
		assertEquals(FreeFlowUtilBase.TYPE_WAP, FreeFlowUtilBase.getNetType());
		shadowOf(mobile).setExtraInfo(null);
		assertEquals(FreeFlowUtilBase.TYPE_WAP, FreeFlowUtilBase.getNetType());
		shadowOf(mobile).setConnectionType(ConnectivityManager.TYPE_WIFI);
		assertEquals(FreeFlowUtilBase.TYPE_OTHER, FreeFlowUtilBase.getNetType());
	}

	@Test
	public void getHttpURLConnectionUsesAuthorizedProxyOnlyWhenNeeded() throws Exception {
		// Both proxy hosts point at loopback, so the request reaches the local socket whichever
		// net type is picked; fixed key values make the expected Authorization header predictable.
		FreeFlowUtilBase.NET_PROXY_HOST = "127.0.0.1";
		FreeFlowUtilBase.WAP_PROXY_HOST = "127.0.0.1";
		FreeFlowUtilBase.APPKEY = "app";
		FreeFlowUtilBase.KEY = "secret";
		InetAddress loopback = InetAddress.getLoopbackAddress();

		FreeFlowUtilBase.isNeedFreeFlowProxy = true;
		// Port 8080 is bound as the proxy the connection is expected to use, so the test needs
		// that port free on loopback.
		try (ServerSocket proxy = new ServerSocket(8080, 1, loopback)) {
			List<String> head = requestHead(proxy,
					FreeFlowUtilBase.getHttpURLConnection(new URL("http://free-flow.test/a?b=1")));
			// Through a proxy the request line carries the absolute URL with its query, and the
			// request arrives even though the reserved .test name cannot resolve.
			assertEquals("GET http://free-flow.test/a?b=1 HTTP/1.1", head.get(0));
			assertTrue(head.contains("Authorization: Basic YXBwOnNlY3JldA=="));
		}

		FreeFlowUtilBase.isNeedFreeFlowProxy = false;
		// Port 0 lets the system pick a free port; without the proxy flag the request goes
		// straight there, sends only the path in its request line and carries no Authorization
		// header.
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/a");
			List<String> head = requestHead(server, FreeFlowUtilBase.getHttpURLConnection(url));
			assertEquals("GET /a HTTP/1.1", head.get(0));
			assertFalse(head.toString().contains("Authorization"));
		}
	}

	/** Answers one request with 204 and returns the request line and headers that arrived. */
	private static List<String> requestHead(ServerSocket server, HttpURLConnection conn) throws Exception {
		// Bounds accept, so a connection that never arrives fails the test after 5 s instead of
		// hanging.
		server.setSoTimeout(5000);
		// The server side runs on its own thread because getResponseCode below blocks until the
		// reply arrives.
		FutureTask<List<String>> serve = new FutureTask<>(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				List<String> head = new ArrayList<>();
				// Reads up to the blank line that ends the headers; ISO-8859-1 maps each byte to
				// one char.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					head.add(line);
				}
				// A 204 with Connection: close has no body, so the client needs nothing more to
				// return the code.
				s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.ISO_8859_1));
				return head;
			}
		});
		new Thread(serve).start();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// getResponseCode sends the request and waits; 204 shows the request reached this socket.
		assertEquals(204, conn.getResponseCode());
		return serve.get(5, TimeUnit.SECONDS);
	}
}
