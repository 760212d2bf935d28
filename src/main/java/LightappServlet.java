/*
 * A servlet that answers a messaging platform's callbacks and also calls that platform's HTTPS
 * JSON API. GET and POST both first check a SHA-1 signature built from the query's timestamp and
 * nonce and the configured token. GET then echoes echostr. POST parses the XML body and replies
 * with text, music or news XML, chosen by msgtype and, for text, by content. For outgoing calls,
 * getFrom and postTo go through doUrl, which appends an access token that doAuth fetches. The
 * token is static and shared by every instance; the fetch time belongs to each instance, and both
 * are read and written under one static lock.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class LightappServlet extends HttpServlet {


	/**
	 * The constructor assigns all three of these, so these initial values are replaced on
	 * construction.
	 */
	private String appID="YOUR_APP_ID";
	private String appSecret="YOUR_APP_SECRET";
	private String appToken="YOUR_APP_TOKEN";
	/**
	 * Static, so every instance sends the same token; only doAuth assigns it, while holding the
	 * lock.
	 */
	protected static String accessToken;
	private static ReentrantLock lock=new ReentrantLock();
	/**
	 * Fetch time in milliseconds for this instance; doUrl fetches a token before its first request
	 * while this is still 0.
	 */
	long accessTokenTime=0;
	/**
	 * Indexed by a 4-bit nibble from 0 to 15.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public LightappServlet(String appID,String appSecret,String appToken)
	{
		this.appToken=appToken;
		this.appID=appID;
		this.appSecret=appSecret;
	}

	/**
	 * Returns null if the token fetch, the request or the JSON parse fails.
	 */
	public JSONObject getFrom(String url) throws Exception
	{
		return doUrl("GET",url,null);
	}
	
	public JSONObject postTo(String url,String data) throws Exception
	{
		return doUrl("POST",url,data);
	}
	/**
	 * GET 请求
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// Signature fields come from the query string even on POST.
		Map<String, String> params = getParams(req);
		resp.setContentType("text/html;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		try{
			
			if (!valid(params)) {
				try {
					resp.getWriter().println("wrong signature");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			// A missing echostr prints the text "null", because PrintWriter prints null that way.
			String echostr = params.get("echostr");
			resp.getWriter().println(echostr);
		}
		catch(IOException e)
		{
			System.out.println("doGet Exception:"+e.getMessage());
		}
	}
	
	/**
	 * POST请求
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, String> params = getParams(req);
		// The body is read before the signature check; a read failure gives null, which makes
		// StringReader throw below and ends in a 400 reply.
		String xml = getPostData(req);
		// 输出
		resp.setContentType("text/html;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		if (!valid(params)) {
			try {
				resp.getWriter().println("wrong signature");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		SAXReader reader = new SAXReader();
		Element root = null;
		try {
			// 禁止 DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = reader.read(new StringReader(xml)).getRootElement();
		} catch (Exception e) {
			System.out.println("Error retrieving lightapp message: " + e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Adds an empty content element so processText can call getText without a null check; it
		// then reads "".
		if(root.element("content")==null)
		{
			root.addElement("content");
		}
		// A msgtype outside these six cases writes no body, leaving only the 200 status.
		switch(root.elementText("msgtype"))
		{
			case "text":processText(resp,root);break;
			case "music":replyText(resp,root,"这是音乐信息");break;
			case "image":replyText(resp,root,"这是图片信息");break;
			case "location":replyText(resp,root,"这是位置信息");break;
			case "url":replyText(resp,root,"这是地址信息");break;
			case "event":replyText(resp,root,"这是事件信息");break;
		}
	}
	
	protected void processText(HttpServletResponse resp,Element root)
	{
		// Matching below is exact and case-sensitive, so "Help" falls to the "other" reply.
		String content=root.element("content").getText();
		String helpTxt="帮助:\n1.音乐消息\n2.图文混排\n请输入;1,2";
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("help", helpTxt);
		map.put("other", "未知的请求,请输入:help 查看帮助信息,谢谢!\n"+helpTxt);
		if(content.equals("hello") || content.equals("help"))
		{
			replyText(resp,root,map.get("help"));
		}
		else if(content.equals("1"))
		{
			replyMusic(resp,root,new Music(this,"程序员之歌","流行+摇滚","http://www.baidu.com","www.sina.com.cn"));
		}
		else if(content.equals("2"))
		{
			List<Article> articles=new ArrayList<Article>();
			articles.add(new Article(this,"程序员之歌","流行+摇滚","http://pic18.nipic.com/20111207/3624709_201245178187_2.jpg","www.sina.com.cn"));
			articles.add(new Article(this,"程序员之歌","流行+摇滚","http://pic4.nipic.com/20090807/2194310_002043491_2.jpg","www.sina.com.cn"));
			replyArticle(resp,root,articles);
		}
		else
		{
			replyText(resp,root,map.get("other"));
		}
	}
	
	public void replyText(HttpServletResponse resp, Element root,String content) {
		// Swaps the incoming addresses so the reply goes from the addressed account back to the
		// sender.
		String fromUser =  root.element("tousername").getText();
		String toUser =  root.element("fromusername").getText();

		Element out = DocumentFactory.getInstance().createElement("xml");
		out.addElement("tousername").addCDATA(toUser);
		out.addElement("fromusername").addCDATA(fromUser);
		out.addElement("msgtype").addCDATA("text");
		out.addElement("content").addCDATA(content);
		// Seconds since the epoch, cast to int.
		out.addElement("createtime").setText(Integer.toString((int) (System.currentTimeMillis() / 1000)));

		try {
			resp.getWriter().println(out.asXML());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void replyMusic(HttpServletResponse resp, Element root,Music music) {
		String fromUser =  root.element("tousername").getText();
		String toUser =  root.element("fromusername").getText();

		Element out = DocumentFactory.getInstance().createElement("xml");
		out.addElement("tousername").addCDATA(toUser);
		out.addElement("fromusername").addCDATA(fromUser);
		out.addElement("msgtype").addCDATA("music");
		out.addElement("hqmusicurl").addCDATA(music.getHQMusicUrl());
		out.addElement("musicurl").addCDATA(music.getMusicUrl());
		out.addElement("createtime").setText(Integer.toString((int) (System.currentTimeMillis() / 1000)));

		try {
			resp.getWriter().println(out.asXML());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public static void replyArticle(HttpServletResponse resp, Element root,List<Article> articles) {
		String fromUser =  root.element("tousername").getText();
		String toUser =  root.element("fromusername").getText();

		Element out = DocumentFactory.getInstance().createElement("xml");
		out.addElement("tousername").addCDATA(toUser);
		out.addElement("fromusername").addCDATA(fromUser);
		out.addElement("msgtype").addCDATA("news");
		// The count comes from the list, so the two articles built in processText give 2.
		out.addElement("articlecount").setText(Integer.toString(articles.size()));
		Element atls=out.addElement("articles");
		for (Article a:articles)
		{
			Element article=atls.addElement("item");
			
			article.addElement("title").addCDATA(a.getTitle());
			article.addElement("description").addCDATA(a.getDescription());
			article.addElement("picurl").addCDATA(a.getPicUrl());
			article.addElement("url").addCDATA(a.getUrl());
		}
		out.addElement("createtime").setText(Integer.toString((int) (System.currentTimeMillis() / 1000)));

		try {
			resp.getWriter().println(out.asXML());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ///////////////////////////////////
	// ////////////一些工具方法//////////////
	// ///////////////////////////////////

	public static boolean isEmptyString(String value) {
		// True for both null and "".
		return (value == null || value.isEmpty());
	}

	public String getPostData(HttpServletRequest request) {
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			// Must run before getReader, because the servlet API ignores the encoding once the
			// reader exists.
			request.setCharacterEncoding("utf-8");
			BufferedReader reader = request.getReader();
			int len = reader.read(buf);
			// Reads until read returns -1 at the end of the body.
			while (len >= 0) {
				sb.append(buf, 0, len);
				len = reader.read(buf);
			}
			return sb.toString();
		} catch (Exception e) {
			System.out.println("getPostData Exception:"+e.getMessage());
			return null;
		}
	}
	

	/**
	 * 将字节数组转换为十六进制形式字符串。
	 * 
	 * @param bytes
	 *            字节数组
	 * @return 将字节数组中的每个字节转换为对应的2个十六进制字符，所有字符组成为一个字符串。
	 */
	private static String getFormattedText(byte[] bytes) {
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);
		// 把密文转换成十六进制的字符串形式
		for (int j = 0; j < len; j++) {
			// Example: the byte 0xAB is -85 as a signed byte. Shifting gives -6, and masking gives
			// 10, which maps to 'a'. The low nibble 11 maps to 'b', so the result is "ab".
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * SHA-1加密算法。
	 * 
	 * @param str
	 *            加密内容。
	 * @return 加密后的内容。
	 */
	public static String sha1Encrypt(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			// getBytes uses the platform's default charset.
			messageDigest.update(str.getBytes());
			return getFormattedText(messageDigest.digest());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/*
	 * 验证加密信息
	 */
	private boolean valid(Map<String, String> params) {
		try {
			System.out.println(params);
			String timestamp = params.get("timestamp");
			String nonce = params.get("nonce");
			String signature = params.get("signature");
			ArrayList<String> array = new ArrayList<String>();
			// String.valueOf turns a missing value into "null", so the hash still runs and the
			// check only fails on comparison.
			array.add(String.valueOf(timestamp));
			array.add(String.valueOf(nonce));
			array.add(appToken);
			// Lexicographic sort, for example timestamp "123", nonce "abc" and token "tok" hash as
			// sha1("123abctok").
			Collections.sort(array);
			String stringtmp = sha1Encrypt(array.get(0) + array.get(1) + array.get(2));
			System.out.println(stringtmp);
			// Hex output is lowercase, so the sent signature is lowercased first; a missing
			// signature throws here and yields false.
			return stringtmp.equals(signature.toLowerCase());
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * 	获取 access_token，成功返回 true，失败返回 false
	 */
	public boolean doAuth(String base_url,long myAccessTokenTime)
	{
		// The lock is static like the token, so only one token refresh runs at a time.
		lock.lock();
		try{

			// The host comes from the caller's API URL, so the token is always fetched from the
			// same server that is about to be called.
			String url="https://"+base_url+"/cgi-bin/oauth2/access_token?grant_type=client_credentials&appid="+appID+"&appsecret="+appSecret;
			// A null response or a reply without access_token throws, and the method returns false
			// without touching the cached token.
			String ret=doUrl0("GET",url,null).getString("access_token");
			// Time and token are written together under the lock, so doUrl's locked snapshot sees
			// a matching pair.
			accessTokenTime=System.currentTimeMillis();
			accessToken=ret;
			return true;
		}
		catch(Exception e)
		{
			System.out.println("Exception :"+e);
			return false;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Joins with no separator; for example {"a","b"} gives "ab".
	 */
	public static String ArrayToString(String[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
		}
		return sb.toString();
	}
	

	

	/**
	 * 获取请求过来的参数
	 */
	public Map<String, String> getParams(HttpServletRequest req) {
		Map<String, String> map = new HashMap<String, String>();
		String queryString = req.getQueryString();
		if (isEmptyString(queryString)) {
			return map;
		}
		try {
			// Values are not URL-decoded. "a=b=c" splits into three parts and "a=" into one, so
			// both are dropped; for a repeated key, the last value wins.
			String[] params = queryString.split("&");
			for (String param : params) {
				String[] p = param.split("=");
				if (p.length == 2) {
					map.put(p[0], p[1]);
				}
			}
		} catch (Exception e) {
			System.out.println("getParams Exception:"+queryString+","+e.getMessage());
		}
		return map;
	}
	
	private JSONObject doUrl(String type,String base_url,String content) throws Exception
	{
		// Copies time and token under the lock so a concurrent doAuth cannot be seen half-written.
		lock.lock();
		long myAccessTokenTime=accessTokenTime;
		String myAccessToken=accessToken;
		lock.unlock();
		if (myAccessTokenTime==0)
		{
			if(!doAuth(new URL(base_url).getAuthority(),myAccessTokenTime))return null;
			myAccessToken=accessToken;
		}
		String url="";
		if(base_url.indexOf('?')<0)
		{
			if(base_url.charAt(base_url.length()-1)=='/')
				url=base_url+"?access_token=";
			else
				url=base_url+"/?access_token=";
		}
		else
		{
			url=base_url+"&access_token=";
		}
		JSONObject obj=doUrl0(type,url+myAccessToken,content);
		try{
			// On errcode 403 the token is re-fetched and the request is sent once more, and that
			// second result is returned unchecked. A missing errcode counts as 0; a null response
			// ends in the catch and returns null.
			int errcode=obj.optInt("errcode");
			if(errcode==403)
			{
				// access_token 失效，重新获取后再请求一次
				lock.lock();
				myAccessTokenTime=accessTokenTime;
				myAccessToken=accessToken;
				lock.unlock();
				if(doAuth(new URL(base_url).getAuthority(),myAccessTokenTime))return doUrl0(type,url+accessToken,content);
				else return null;
			}
			else return obj;
		}
		catch(Exception e)
		{
			return null;
		}

	}

	/**
	 * 处理网络请求 type=POST/GET processing network request
	 */
	public JSONObject doUrl0(String type, String path, String body) {
		InputStream in = null;
		OutputStream os = null;
		try {
			URL url = new URL(path);
			// The cast requires an https URL; an http one throws and the method returns null.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// 设置请求方式
			conn.setRequestMethod(type);
			// 仅在有请求体时写出
			if (body != null) {
				conn.setDoOutput(true);
				os = conn.getOutputStream();
				os.write(body.getBytes("utf-8"));
				os.flush();
				os.close();
			}
			// getInputStream throws on an HTTP error status, so such replies also return null.
			conn.connect();
			in = conn.getInputStream();
			// 字节流转换成字符串
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len = in.read(b);
			while (len >= 0) {
				response.write(b, 0, len);
				len = in.read(b);
			}
			conn.disconnect();
			// The reply must be a JSON object; an array or plain text throws and gives null.
			return new JSONObject(response.toString("UTF-8"));
		} catch (Exception e) {
			System.out.println("doUrl Exception:"+e.getMessage());
			return null;
		} finally {
			// Runs on both success and failure, so streams opened before an exception are still
			// closed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	
	
}
