import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls the platform's API through the stand-in in stubs/, whose tokens live 2 seconds. */
class PlatformApiTest {

	static final String READY = "PlatformStub serving on port ";
	static Process stub;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		stub = new ProcessBuilder(java, "stubs/PlatformStub.java", "0", "id", "secret", "2")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line = out.readLine();
		while (!line.startsWith(READY)) line = out.readLine();
		base = "https://localhost:" + line.substring(READY.length());
		// Trust the stand-in's certificate, as -Djavax.net.ssl.trustStore would on a fresh JVM.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(new File("stubs/platform-stub.p12"), "changeit".toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	@AfterAll
	static void stop() {
		stub.destroy();
	}

	@Test
	void callsCarryATokenThatIsRenewedWhenItExpires() throws Exception {
		LightappServlet app = new LightappServlet("id", "secret", "tok");
		JSONObject got = app.getFrom(base + "/cgi-bin/user/info?userid=1");
		assertEquals("GET", got.getString("method"));
		assertEquals("/cgi-bin/user/info", got.getString("path"));

		JSONObject posted = app.postTo(base + "/cgi-bin/message/send", "{\"text\":\"你好\"}");
		assertEquals("POST", posted.getString("method"));
		assertEquals("/cgi-bin/message/send/", posted.getString("path"));
		assertEquals("{\"text\":\"你好\"}", posted.getString("body"));

		Thread.sleep(2500);
		JSONObject renewed = app.getFrom(base + "/cgi-bin/user/info");
		assertEquals("/cgi-bin/user/info/", renewed.getString("path"));
	}

	@Test
	void aWrongSecretGivesNull() throws Exception {
		assertNull(new LightappServlet("id", "wrong", "tok").getFrom(base + "/cgi-bin/user/info"));
	}
}
