/*
 * Creates one CommandMetadata when the web application starts and stores it as a context attribute
 * keyed by its class name, where SynopticContentSvgServlet.init looks it up; the attribute is
 * removed when the context is destroyed.
 */
package axs.web.synoptic;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SynopticCacheInitializer implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext context = servletContextEvent.getServletContext();
        context.setAttribute(CommandMetadata.class.getName(), new CommandMetadata());
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        ServletContext context = servletContextEvent.getServletContext();
        context.removeAttribute(CommandMetadata.class.getName());
    }
}
