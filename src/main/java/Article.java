/**
 * 图文消息中的一条，processText 创建，replyArticle 回复为一个 item。
 */
public class Article {

	private String title;
	private String description;
	private String picUrl;
	private String url;

	public Article(LightappServlet servlet,String title,String description,String picUrl,String url)
	{
		this.title=title;
		this.description=description;
		this.picUrl=picUrl;
		this.url=url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getUrl() {
		return url;
	}
}
