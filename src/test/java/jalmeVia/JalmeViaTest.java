/*
 * Tests that JalmeVia posts to Slack's chat.postMessage through a local mock reached as an HTTPS
 * proxy. It checks that an ok reply makes sendMessage return true, and that an auth error or a
 * stopped server makes it return false. One self-signed slack.com key pair serves as both key
 * store and trust store, so the TLS handshake inside the tunnel succeeds.
 */
package jalmeVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Test;

/**
 * MockWebServer stands in for Slack's Web API: the SDK reaches it as its proxy and tunnels to
 * slack.com, whose certificate keytool makes under target/.
 */
public class JalmeViaTest {

	@Test
	public void sendMessage() throws Exception {
		String keyStore = "target/slack.jks";
		// Deleting the old store first keeps keytool from failing on an alias left by an earlier
		// run.
		new File(keyStore).delete();
		// waitFor blocks until the store file exists, since the SSL properties and
		// SSLContext.getDefault below read it.
		new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=slack.com", "-ext", "SAN=dns:slack.com", "-keystore", keyStore, "-storepass", "secret").inheritIO().start().waitFor();
		for (String store : new String[] {"keyStore", "trustStore"}) {
			System.setProperty("javax.net.ssl." + store, keyStore);
			System.setProperty("javax.net.ssl." + store + "Password", "secret");
		}
		final List<String> posts = new ArrayList<String>();
		MockWebServer server = new MockWebServer();
		// The default context picks up the store properties just set, so the mock presents the
		// certificate the client trusts; true enables tunnel-proxy mode.
		server.useHttps(SSLContext.getDefault().getSocketFactory(), true);
		server.setDispatcher(new Dispatcher() {
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}

			public MockResponse dispatch(RecordedRequest request) {
				// CONNECT opens the tunnel, and UPGRADE_TO_SSL_AT_END has the server start TLS on
				// that socket after replying.
				if (request.getMethod().equals("CONNECT")) {
					return peek();
				}
				String authorization = request.getHeader("Authorization");
				if (request.getPath().equals("/api/chat.postMessage")) {
					posts.add(authorization + " " + request.getBody().readUtf8());
				}
				// An empty token leaves the header as "Bearer" alone, which gets the not_authed
				// reply the empty-token assertion relies on.
				return new MockResponse().setBody(authorization.equals("Bearer") ? "{\"ok\":false,\"error\":\"not_authed\"}" : "{\"ok\":true}");
			}
		});
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		JalmeVia jalmeVia = new JalmeVia("xoxb-1", "#general", "Hello");
		assertTrue(jalmeVia.sendMessage());
		assertTrue(jalmeVia.sendMessage());
		String post = "Bearer xoxb-1 channel=%23general&text=Hello&link_names=0&mrkdwn=1&unfurl_links=0&unfurl_media=0&reply_broadcast=0";
		// Two identical entries show each call posted exactly once with the same form body.
		assertEquals(Arrays.asList(post, post), posts);
		assertFalse(new JalmeVia("", "#general", "Hello").sendMessage());
		server.shutdown();
		// With the server down the connection fails, and sendMessage reports false rather than
		// throwing.
		assertFalse(jalmeVia.sendMessage());
	}
}
