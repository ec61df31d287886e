package tools;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyHelper {

	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Returns the system proxy for the given URL.
	 *
	 * @param remoteUrl
	 * @return Proxy Matching Proxy or {@link Proxy#NO_PROXY}
	 */
	public static Proxy getSystemProxy(URL remoteUrl) {

		try {
			return getSystemProxy(remoteUrl.toURI());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Returns the system proxy for the given URI.
     *
     * @param remoteURI
     */
    public static Proxy getSystemProxy(URI remoteURI) {

		// The default ProxySelector consults the OS proxy settings only when this property is
		// true, so it is set before select is called.
		System.setProperty("java.net.useSystemProxies", "true");
		List<Proxy> proxies = ProxySelector.getDefault().select(remoteURI);
		if (proxies != null && !proxies.isEmpty()) {
			//Just take the first
			return proxies.get(0);
		}
		return Proxy.NO_PROXY;
	}

	public static String getProxyInfo(Proxy proxy) {
		StringBuilder sb = new StringBuilder();
		if (proxy != null && proxy != Proxy.NO_PROXY) {
			// NO_PROXY is excluded above because its address is null.
			InetSocketAddress inetSocketAddress = (InetSocketAddress) proxy.address();
			if (inetSocketAddress != null) {
				sb.append(inetSocketAddress.getHostName() + ":" + inetSocketAddress.getPort());
			} else {
				sb.append("null");
			}
		} else {
			sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * Main function for testing:<br>
	 * Use "detect URL" to detect Proxy settings for the given URL<br>
	 * Use "connect URL PROXY [USER PASSWD]" to connect to an URL via the given proxy, setting proxy authentication before<br>
	 *
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		try {
			if (args.length < 1) {
				throw new IllegalArgumentException("Kein Modus angegeben");
			}

			if ("detect".equalsIgnoreCase(args[0])) {
				// "detect" needs args[1]; without it the exception ends in the catch below with
				// exit code 1.
				System.out.println(getProxyInfo(getSystemProxy(new URL(args[1]))));
			}

			if ("connect".equalsIgnoreCase(args[0])) {
				if (args.length == 3) {
					// Empty credentials make setProxyAuthentication skip setting an Authenticator.
					connect(args[1], args[2], "", "");
				} else if (args.length == 5) {
					connect(args[1], args[2], args[3], args[4]);
				} else {
					throw new IllegalArgumentException("Ungültige Anzahl an Parametern: " + args.length);
				}
			}
		} catch (Throwable t) {
			System.err.println(t);
			System.exit(1);
		}
	}

	/**
	 * Method to apply proxy-settings in virtual machine, so all connections via new URL(...) are routed via the
	 * given proxy
	 *
	 * @param proxy {@link Proxy}
	 */
	public static void applyProxyToVirtualMachine(Proxy proxy) {
		if (proxy != null && proxy != Proxy.NO_PROXY) {
			InetSocketAddress addr = (InetSocketAddress) proxy.address();
			if (addr != null) {
				String hostName = addr.getHostName();
				String port = String.valueOf(addr.getPort());
				if (proxy.type() == Proxy.Type.SOCKS) {
					System.setProperty("socksProxyHost", hostName);
					System.setProperty("socksProxyPort", port);
					return;
				}
				// HTTP and HTTPS traffic both use the same host and port.
				System.setProperty("proxySet", "true");
				System.setProperty("http.proxyHost", hostName);
				System.setProperty("http.proxyPort", port);
				System.setProperty("https.proxyHost", hostName);
				System.setProperty("https.proxyPort", port);
				// An empty list lifts the JDK's default ban on Basic proxy authentication for
				// HTTPS tunnels, so the credentials from setProxyAuthentication can be used there.
				System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			}
		}
	}
	
	/**
	 * @param url         - Url-String
	 * @param proxyString - "DIRECT" or Proxy as String by Proxy.toString(), e.g. "HTTP @ host/ip:port"
	 * @param username
	 * @param password
	 * @throws Exception
	 */
	private static void connect(String url, String proxyString, String username, String password) throws Exception {
		Proxy proxy = null;
		if ("DIRECT".equals(proxyString)) {
			proxy = Proxy.NO_PROXY;
		} else {
			Matcher matcher = Pattern.compile("(.*?) @ (.*?)\\/(.*?)\\:(\\d*)").matcher(proxyString);
			if (matcher.matches()) {
				String name = matcher.group(1);
				String ip = matcher.group(3);
				String port = matcher.group(4);
				if (!ip.isEmpty() && !port.isEmpty()) {
					// The type text must be an exact Proxy.Type name (HTTP, SOCKS or DIRECT), or
					// valueOf throws.
					proxy = new Proxy(Proxy.Type.valueOf(name), new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(port)));
				}
			} else {
				throw new IllegalArgumentException("Ungültiges Proxy-Format: " + proxyString);
			}
		}

		// Proxy in der VM setzen
		applyProxyToVirtualMachine(proxy);

		// Setzen der Proxy-Authentifizierung
		setProxyAuthentication(username, password);

		// HTTP-Verbindung herstellen
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		System.out.println(conn.getResponseCode() + " - " + conn.getResponseMessage());

	}

	/**
	 * Method to set username/password for Proxy-authentication
	 * @param username
	 * @param password
	 */
	private static void setProxyAuthentication(String username, String password) {
		// Both values must be non-blank; otherwise any Authenticator already set stays in place.
		if (username.trim().length() > 0 && password.trim().length() > 0) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only the proxy gets the credentials; SOCKS5 asks for them as a server request.
					if (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol())) {
						return null;
					}
					return new PasswordAuthentication(username, password.toCharArray());
				}
			});
		}
	}
}
