package axs.web;

import axs.util.configuration.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Publishes the configuration of a web application as a servlet-context attribute.
 */
public abstract class BasicWebAppListener implements ServletContextListener {

	protected abstract void initConfiguration(Configuration conf, ServletContext sc);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		Configuration conf = new Configuration();
		initConfiguration(conf, context);
		context.setAttribute(Configuration.class.getName(), conf);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		event.getServletContext().removeAttribute(Configuration.class.getName());
	}

	/** The right of that profile type, its path joined by dots. */
	protected Map.Entry<Short, String> profileRight(short type, String[] path) {
		return Maps.immutableEntry(type, Joiner.on('.').join(path));
	}
}
