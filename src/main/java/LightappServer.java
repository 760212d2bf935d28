import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 启动：LightappServer PORT APPID APPSECRET APPTOKEN
 */
public class LightappServer {

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]),new LightappServlet(args[1],args[2],args[3])).join();
	}

	/**
	 * Serves the servlet at /* on the port (0 picks a free one) and returns the started server.
	 */
	public static Server start(int port,LightappServlet servlet) throws Exception
	{
		Server server=new Server(port);
		ServletContextHandler context=new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet),"/*");
		server.setHandler(context);
		server.start();
		return server;
	}
}
