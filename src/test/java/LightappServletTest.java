import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LightappServletTest {

	static final String HELP = "帮助:\n1.音乐消息\n2.图文混排\n请输入;1,2";
	static Server server;
	static String base;
	static String query;

	@BeforeAll
	static void start() throws Exception {
		server = LightappServer.start(0, new LightappServlet("id", "secret", "tok"));
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
		// The platform signs with the lowercase SHA-1 hex of timestamp, nonce and token, sorted and joined.
		String sign = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest("1700000000noncetok".getBytes()));
		query = "?timestamp=1700000000&nonce=nonce&signature=" + sign;
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String send(String query, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + query));
		if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body().trim();
	}

	static Element reply(String msgtype, String content) throws Exception {
		String body = "<xml><tousername>app</tousername><fromusername>user</fromusername><msgtype>" + msgtype + "</msgtype>"
				+ (content == null ? "" : "<content>" + content + "</content>") + "</xml>";
		Element root = DocumentHelper.parseText(send(query, body)).getRootElement();
		assertEquals("user", root.elementText("tousername"));
		assertEquals("app", root.elementText("fromusername"));
		return root;
	}

	@Test
	void onlyASignedRequestIsAnswered() throws Exception {
		assertEquals("hello", send(query + "&echostr=hello", null));
		assertEquals("wrong signature", send(query.replace("nonce=nonce", "nonce=other") + "&echostr=hello", null));
		assertEquals("wrong signature", send("?timestamp=1700000000&nonce=nonce&echostr=hello", null));
		assertEquals("wrong signature", send("?timestamp=1&nonce=nonce&signature=x", "<xml/>"));
	}

	@Test
	void textCommandsGetTheirReplies() throws Exception {
		for (String help : List.of("hello", "help")) {
			assertEquals(HELP, reply("text", help).elementText("content"));
		}
		Element music = reply("text", "1");
		assertEquals("music", music.elementText("msgtype"));
		assertEquals("http://www.baidu.com", music.elementText("musicurl"));
		assertEquals("www.sina.com.cn", music.elementText("hqmusicurl"));

		Element news = reply("text", "2");
		assertEquals("news", news.elementText("msgtype"));
		assertEquals("2", news.elementText("articlecount"));
		List<Element> items = news.element("articles").elements("item");
		assertEquals(2, items.size());
		assertEquals("程序员之歌", items.get(0).elementText("title"));
		assertEquals("流行+摇滚", items.get(0).elementText("description"));
		assertEquals("http://pic4.nipic.com/20090807/2194310_002043491_2.jpg", items.get(1).elementText("picurl"));
		assertEquals("www.sina.com.cn", items.get(1).elementText("url"));

		String unknown = "未知的请求,请输入:help 查看帮助信息,谢谢!\n" + HELP;
		assertEquals(unknown, reply("text", "Help").elementText("content"));
		assertEquals(unknown, reply("text", null).elementText("content"));
	}

	@Test
	void otherMessageTypesGetFixedTexts() throws Exception {
		assertEquals("这是音乐信息", reply("music", null).elementText("content"));
		assertEquals("这是图片信息", reply("image", null).elementText("content"));
		assertEquals("这是位置信息", reply("location", null).elementText("content"));
		assertEquals("这是地址信息", reply("url", null).elementText("content"));
		assertEquals("这是事件信息", reply("event", null).elementText("content"));
	}
}
