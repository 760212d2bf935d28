/**
 * 音乐消息，processText 创建，replyMusic 回复其中的两个地址。
 */
public class Music {

	private String musicUrl;
	private String hqMusicUrl;

	// The servlet, title and description are passed by processText, but the music reply carries
	// only the two URLs.
	public Music(LightappServlet servlet,String title,String description,String musicUrl,String hqMusicUrl)
	{
		this.musicUrl=musicUrl;
		this.hqMusicUrl=hqMusicUrl;
	}

	public String getMusicUrl() {
		return musicUrl;
	}

	public String getHQMusicUrl() {
		return hqMusicUrl;
	}
}
