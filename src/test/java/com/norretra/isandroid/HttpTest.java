/*
 * Runs doHttpGet against a JDK HttpServer on a free loopback port, and against a raw socket, to
 * check where bodies and failures go. A successful GET returns an empty string and leaves the body
 * in the runtime's output buffer, keyed by the id passed as the second argument. Failures come
 * back as text ending in " for " and the request path. A fresh server starts before and stops
 * after each test, and each test registers its own handlers.
 */
package com.norretra.isandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norretra.stubs.ShadowRuntime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	private ISRTNativeActivity activity;
	private ShadowRuntime runtime;
	private HttpServer server;
	/**
	 * Records the URI and credentials of every request that passed the proxy check.
	 */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void start() throws Exception
	{
		activity = Launch.fromLauncher().get();
		runtime = Launch.runtime(activity);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		// HttpServer treats a length of 0 as chunked, so an empty body must be announced as -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void bodyArrivesWholeInTheOutputBuffer()
	{
		// 10000 bytes of i * 31 mod 256, a pattern that shifts by 31 each byte, so a truncated or
		// reordered copy fails the comparison.
		byte[] body = new byte[10000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 31);
		server.createContext("/data", exchange -> reply(exchange, 200, body));

		assertEquals("", activity.doHttpGet(url("/data?x=1"), 7, false, "", 0, "", "", 5000, 5000));
		assertArrayEquals(body, runtime.outputBuffers.get(7L).toByteArray());
	}

	@Test
	public void errorsComeBackAsText() throws Exception
	{
		server.createContext("/", exchange -> reply(exchange, 404, new byte[0]));
		// The message gives the status code, its reason phrase and only the path, not host or
		// port.
		assertEquals("GET failed with HTTP status code 404 (Not Found) for /missing",
				activity.doHttpGet(url("/missing"), 1, false, "", 0, "", "", 5000, 5000));

		// Opening and closing a socket yields a port with nothing listening, so the connection is
		// refused and the exception text is returned.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		String refused = activity.doHttpGet("http://127.0.0.1:" + port + "/x", 2, false, "", 0, "", "", 5000, 5000);
		assertTrue(refused, refused.startsWith("Caught Exception: ") && refused.endsWith(" for /x"));
	}

	@Test
	public void shortBodyIsReported() throws Exception
	{
		// A raw socket is used because the reply must announce more bytes than it sends.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Thread peer = new Thread(() -> {
				try (Socket socket = listener.accept())
				{
					// Reads the request before answering, so the client is not cut off mid-send.
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					// Announces 100 bytes, sends 50 and closes, so the byte count check fails.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[50]);
					out.flush();
				}
				catch (IOException ignored) {}
			});
			peer.start();
			assertEquals("Wrote unexpected number of bytes for /short",
					activity.doHttpGet("http://127.0.0.1:" + listener.getLocalPort() + "/short", 3, false, "", 0, "", "", 5000, 5000));
			peer.join();
		}
	}

	@Test
	public void requestGoesThroughTheProxyWithCredentials()
	{
		// Acts as the proxy. Without Proxy-Authorization it answers 407 with a Basic challenge,
		// and only the retry with credentials reaches the 200 branch.
		server.createContext("/", exchange -> {
			String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			if (credentials == null)
			{
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				reply(exchange, 407, new byte[0]);
				return;
			}
			seen.add(exchange.getRequestURI() + " " + credentials);
			reply(exchange, 200, "via proxy".getBytes(StandardCharsets.US_ASCII));
		});

		// The origin host is never resolved here; the request goes to the proxy carrying the
		// absolute URI.
		assertEquals("", activity.doHttpGet("http://origin.test/page", 4, true, "127.0.0.1",
				server.getAddress().getPort(), "user", "secret", 5000, 5000));
		assertEquals("via proxy", runtime.outputBuffers.get(4L).toString());
		String basic = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
		// Exactly one entry shows the 200 was reached only once, carrying Base64 of "user:secret".
		assertEquals(List.of("http://origin.test/page " + basic), seen);
	}
}
