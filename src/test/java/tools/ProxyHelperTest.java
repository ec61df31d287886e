/*
 * Tests ProxyHelper two ways: as a child process driven by mode arguments and judged by exit code
 * and output, and in-process through applyProxyToVirtualMachine. One loopback HttpServer, started
 * once for the class, acts as both the proxy and the target server. Each handler call stores the
 * request URI in lastRequest, so a test can tell a proxy-form request (absolute URL) from a direct
 * one (path only). lastRequest holds only the latest request, so each check reads it right after
 * the call it observes.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ProxyHelperTest {

	private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));

	private static HttpServer server;

	/**
	 * Volatile because the handler writes it on a server thread and the test thread reads it.
	 */
	private static volatile String lastRequest;

	/**
	 * Loopback HTTP proxy: a request in proxy form (absolute URL) needs Basic proxy authentication, a direct one
	 * gets 200. Behind it, /private answers 401 unless it gets the same credentials as server authentication.
	 */
	@BeforeClass
	public static void startProxy() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			lastRequest = uri.toString();
			int code = 200;
			// Proxy authentication is checked first, so a proxy-form request without the header
			// gets 407 even for /private.
			if (uri.isAbsolute() && !AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
				code = 407;
			} else if (uri.getPath().equals("/private") && !AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"target\"");
				code = 401;
			}
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopProxy() {
		server.stop(0);
	}

	/**
	 * Runs the program in a child java process, without proxy variables except the given one.
	 *
	 * @return exit code, stdout and stderr, trimmed
	 */
	private static String[] run(String httpProxy, String... args) throws Exception {
		// Runs the compiled classes from target/classes on the same JVM as the tests; the UTF-8
		// settings keep the umlauts on stderr comparable with the asserted text.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-Dstderr.encoding=UTF-8", "-cp", "target/classes", "tools.ProxyHelper"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// Removes both the lower- and upper-case variants inherited from the test environment, so
		// the child sees only the variable passed in.
		for (String name : new String[] { "http_proxy", "https_proxy", "all_proxy", "no_proxy" }) {
			builder.environment().remove(name);
			builder.environment().remove(name.toUpperCase());
		}
		if (httpProxy != null) {
			builder.environment().put("http_proxy", httpProxy);
		}
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// waitFor runs after both streams are drained, and its exit code becomes the first
		// element.
		return new String[] { String.valueOf(process.waitFor()), out, err };
	}

	@Test
	public void detectPrintsTheSystemProxy() throws Exception {
		// With http_proxy set, detect prints host:port; with no proxy variable it prints "null".
		assertEquals("proxy.example:3128", run("http://proxy.example:3128", "detect", "http://target.example/")[1]);
		assertEquals("null", run(null, "detect", "http://target.example/")[1]);
	}

	@Test
	public void connectGoesThroughTheProxy() throws Exception {
		// Matches the text Proxy.toString gives for an HTTP proxy: type, " @ ", host/address, a
		// colon, then the port.
		String proxy = "HTTP @ localhost/127.0.0.1:" + server.getAddress().getPort();
		assertEquals("200 - OK", run(null, "connect", "http://target.example/", proxy, "user", "secret")[1]);
		// An absolute URL here proves the request went through the proxy rather than straight to
		// target.example.
		assertEquals("http://target.example/", lastRequest);
		assertEquals("407 - Proxy Authentication Required", run(null, "connect", "http://target.example/", proxy)[1]);
		// The proxy credentials must not be handed to the remote server.
		assertEquals("401 - Unauthorized", run(null, "connect", "http://target.example/private", proxy, "user", "secret")[1]);
		// DIRECT reaches the loopback server at its own address, so the server sees a path-only
		// request.
		assertEquals("200 - OK", run(null, "connect", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "DIRECT")[1]);
		assertEquals("/", lastRequest);
	}

	@Test
	public void applyProxyToVirtualMachineRoutesLaterConnections() throws Exception {
		// The snapshot is restored in finally, so JVM-wide proxy properties don't leak into the
		// other tests.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			ProxyHelper.applyProxyToVirtualMachine(new Proxy(Proxy.Type.HTTP, server.getAddress()));
			HttpURLConnection conn = (HttpURLConnection) new URL("http://target.example/").openConnection();
			// A 407 shows the later connection used the proxy, which gets no credentials here.
			assertEquals(407, conn.getResponseCode());
			assertEquals("http://target.example/", lastRequest);
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void errorsExitWithOne() throws Exception {
		// With no arguments at all, expects exit code 1 and a message about the missing mode on
		// stderr.
		String[] noMode = run(null);
		assertEquals("1", noMode[0]);
		assertTrue(noMode[2], noMode[2].contains("Kein Modus angegeben"));
		// With four arguments in all, the reported count is 4, so the count includes the mode; a
		// user name without a password is rejected.
		String[] wrongCount = run(null, "connect", "http://target.example/", "DIRECT", "user");
		assertEquals("1", wrongCount[0]);
		assertTrue(wrongCount[2], wrongCount[2].contains("Ungültige Anzahl an Parametern: 4"));
		// A bare host:port without the "TYPE @ " form is rejected.
		String[] badProxy = run(null, "connect", "http://target.example/", "localhost:3128");
		assertEquals("1", badProxy[0]);
		assertTrue(badProxy[2], badProxy[2].contains("Ungültiges Proxy-Format"));
	}
}
