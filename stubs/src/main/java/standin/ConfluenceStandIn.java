// Stand-in for Confluence, the host program, which is not rebuilt. It does the host's part for one
// plugin and no more: registers the host services, reads atlassian-plugin.xml, migrates the <ao>
// entities, starts the plugin's Spring context, serves the <rest> module with Jersey and the
// <xwork> actions with Velocity on Jetty, and signs users in by HTTP Basic authentication.
//
// Settings (system properties): standin.port (1990), standin.directory (stubs/sample-directory.txt),
// standin.jdbc (jdbc:hsqldb:mem:confluence). It listens on localhost under /confluence.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.user.GroupManager;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.struts2.ServletActionContext;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfluenceStandIn
{
    private final Server server;
    private final Directory directory;
    private final HostActiveObjects activeObjects;
    private final ClassPathXmlApplicationContext context;

    public static void main(String[] args) throws Exception
    {
        ConfluenceStandIn host = start(Integer.getInteger("standin.port", 1990),
                System.getProperty("standin.directory", "stubs/sample-directory.txt"),
                System.getProperty("standin.jdbc", "jdbc:hsqldb:mem:confluence"));
        System.out.println("Confluence stand-in serving on http://localhost:" + host.getPort() + "/confluence");
        host.server.join();
    }

    public static ConfluenceStandIn start(int port, String directoryFile, String jdbcUrl) throws Exception
    {
        return new ConfluenceStandIn(port, directoryFile, jdbcUrl);
    }

    @SuppressWarnings("unchecked")
    private ConfluenceStandIn(int port, String directoryFile, String jdbcUrl) throws Exception
    {
        directory = Directory.load(directoryFile);
        activeObjects = new HostActiveObjects(jdbcUrl);
        for (String name : new String[] { "userAccessor", "userManager", "groupManager", "crowdService", "formatSettingsManager", "loginManager" })
        {
            // One directory object answers for all six component names, where Confluence keeps a
            // separate component behind each name.
            ContainerManager.register(name, directory);
        }
        for (Class<?> type : new Class<?>[] { UserManager.class, UserAccessor.class, GroupManager.class, ConfluenceUserManager.class })
        {
            OsgiServices.exportOsgiService(only(type, directory), ExportOptions.as(type));
        }
        OsgiServices.exportOsgiService(activeObjects, ExportOptions.as(ActiveObjects.class));
        OsgiServices.exportOsgiService((ApplicationProperties) () -> "Confluence", ExportOptions.as(ApplicationProperties.class));
        OsgiServices.exportOsgiService(new I18nResolver() { }, ExportOptions.as(I18nResolver.class));
        // The licence stand-in: no licence is ever installed.
        OsgiServices.exportOsgiService((PluginLicenseManager) Option::none, ExportOptions.as(PluginLicenseManager.class));

        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml"));
        for (Element resource : elements(descriptor.getDocumentElement(), "resource"))
        {
            if ("i18n".equals(resource.getAttribute("type")))
            {
                ContainerManager.register("i18nBundle", ResourceBundle.getBundle(resource.getAttribute("location")));
            }
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<Class<? extends RawEntity<?>>>();
        for (Element entity : elements(descriptor.getDocumentElement(), "entity"))
        {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
        }
        activeObjects.migrate(entities.toArray(new Class[0]));

        context = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        // No sessions are kept, so unlike Confluence nothing is remembered after sign-in and every
        // request must carry its own Basic credentials.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/confluence");
        handler.addFilter(new FilterHolder(new BasicSignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : elements(descriptor.getDocumentElement(), "rest"))
        {
            String restPackage = elements(rest, "package").get(0).getTextContent().trim();
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class)
                    .property("jersey.config.server.wadl.disableWadl", true);
            for (Object bean : context.getBeansWithAnnotation(Path.class).values())
            {
                if (bean.getClass().getPackage().getName().equals(restPackage))
                {
                    config.register(bean);
                }
            }
            handler.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element xworkPackage : elements(descriptor.getDocumentElement(), "package"))
        {
            if (xworkPackage.hasAttribute("namespace"))
            {
                handler.addServlet(new ServletHolder(new Actions(xworkPackage)), xworkPackage.getAttribute("namespace") + "/*");
            }
        }
        server.setHandler(handler);
        server.start();
    }

    public int getPort()
    {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception
    {
        server.stop();
        context.close();
    }

    /**
     * The directory serves several host services; each is handed over as its own object, so
     * that the plugin's context finds one bean of each type.
     */
    private static Object only(Class<?> type, final Object target)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
        {
            try
            {
                return method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        });
    }

    private static List<Element> elements(Element parent, String tag)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * The sign-in stand-in: the user named by HTTP Basic authentication is the remote user. The
     * password is not checked; no name, or one the directory lacks, gives 401.
     */
    private class BasicSignIn implements Filter
    {
        public void init(FilterConfig config)
        {
        }

        public void destroy()
        {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
        {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;
            String header = request.getHeader("Authorization");
            Directory.DirUser user = null;
            if (header != null && header.startsWith("Basic "))
            {
                String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                user = directory.getUserByName(credentials.split(":", 2)[0]);
            }
            if (user == null)
            {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                response.sendError(401);
                return;
            }
            final String name = user.getName();
            chain.doFilter(new HttpServletRequestWrapper(request)
            {
                @Override
                public String getRemoteUser()
                {
                    return name;
                }
            }, response);
            if (response.getStatus() < 400)
            {
                directory.recordLogin(name);
            }
        }
    }

    /**
     * Serves one xwork package: /<action>.jspa builds the action from the plugin's Spring context,
     * runs execute() and renders the result's Velocity template with $action. A redirect that the
     * action sends wins over the body.
     */
    private class Actions extends HttpServlet
    {
        private final Map<String, Element> actions = new HashMap<String, Element>();
        private final VelocityEngine velocity = new VelocityEngine();

        Actions(Element xworkPackage)
        {
            for (Element action : elements(xworkPackage, "action"))
            {
                actions.put(action.getAttribute("name"), action);
            }
            velocity.setProperty("resource.loader", "class");
            velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            velocity.init();
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
        {
            String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1).replaceAll("\\.jspa$", "");
            Element definition = actions.get(name);
            if (definition == null)
            {
                response.sendError(404);
                return;
            }
            ServletContextThreadLocal.set(request, response);
            ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
            ServletActionContext.setRequest(request);
            ServletActionContext.setResponse(response);
            try
            {
                ConfluenceActionSupport action = (ConfluenceActionSupport) context.getAutowireCapableBeanFactory()
                        .createBean(Class.forName(definition.getAttribute("class")));
                String result = action.execute();
                String template = null;
                // When no result name matches, template stays null and is still handed to
                // Velocity, whereas XWork stops with an error for a result that has no mapping.
                for (Element candidate : elements(definition, "result"))
                {
                    if (candidate.getAttribute("name").equals(result))
                    {
                        template = candidate.getTextContent().trim();
                    }
                }
                VelocityContext velocityContext = new VelocityContext();
                velocityContext.put("action", action);
                StringWriter body = new StringWriter();
                velocity.mergeTemplate(template, "UTF-8", velocityContext, body);
                if (!response.isCommitted())
                {
                    response.setContentType("text/html;charset=UTF-8");
                    response.getWriter().write(body.toString());
                }
            }
            catch (Exception e)
            {
                if (!response.isCommitted())
                {
                    throw new ServletException(e);
                }
            }
            finally
            {
                ServletContextThreadLocal.set(null, null);
                ActionContext.setContext(null);
            }
        }
    }
}
