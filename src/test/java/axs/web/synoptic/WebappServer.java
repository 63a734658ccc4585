/*
 * Runs the webapp in one embedded Jetty, started lazily on the first call and kept for the rest of
 * the JVM. get and post open a fresh HttpURLConnection to localhost for each call. They return the
 * status, content type and body, error statuses included. serverLog gathers the messages of the
 * wsm.ClientManagerImpl logger and is never cleared, so lines accumulate across tests.
 */
package axs.web.synoptic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp in an embedded Jetty on a free port, against the stand-in server's data, once for all tests.
 */
final class WebappServer {

	/** What the stand-in server logged: the commands it executed. */
	static final List<String> serverLog = new CopyOnWriteArrayList<String>();

	/**
	 * A non-null context marks the server as started. port is set only after the server has
	 * started.
	 */
	private static WebAppContext context;
	private static int port;

	private WebappServer() {
	}

	/**
	 * Synchronized so that concurrent first calls start one server only. The appender is attached
	 * before the start, so no log line is missed.
	 */
	static synchronized WebAppContext start() throws Exception {
		if (context == null) {
			Logger.getLogger("wsm.ClientManagerImpl").addAppender(new AppenderSkeleton() {
				protected void append(LoggingEvent event) {
					serverLog.add(event.getRenderedMessage());
				}

				public void close() {
				}

				public boolean requiresLayout() {
					return false;
				}
			});
			// Port 0 lets the system pick a free port; the real one is read from the connector
			// after the start.
			Server server = new Server(0);
			context = new WebAppContext("src/main/webapp", "/");
			// Parent-first class loading makes the webapp use the test classpath's classes. The
			// tests therefore share static state with the servlets.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return context;
	}

	static final class Response {
		final int status;
		final String contentType;
		final byte[] body;

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JsonNode json() throws IOException {
			return new ObjectMapper().readTree(body);
		}
	}

	static Response get(String path) throws Exception {
		// The null cast makes bodyParts null, so a GET sends no body. A post with no parts passes
		// an empty array instead and sends an empty body.
		return call("GET", path, (String[]) null);
	}

	/** Posts the body; parts after the first are sent after a pause, as a slow network delivers them. */
	static Response post(String path, String... bodyParts) throws Exception {
		return call("POST", path, bodyParts);
	}

	/**
	 * Starts the server itself, so a test may call get or post first.
	 */
	private static Response call(String method, String path, String... bodyParts) throws Exception {
		start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		if (bodyParts != null) {
			connection.setDoOutput(true);
			// With several parts, chunked streaming sends each flushed part at once instead of
			// buffering the body. The flush and the 200 ms pause then make the servlet read the
			// body in two pieces.
			if (bodyParts.length > 1) {
				connection.setChunkedStreamingMode(0);
			}
			try (OutputStream out = connection.getOutputStream()) {
				for (int i = 0; i < bodyParts.length; i++) {
					if (i > 0) {
						out.flush();
						Thread.sleep(200);
					}
					out.write(bodyParts[i].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		int status = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream. That stream can be null, which
		// gives an empty body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
		return new Response(status, connection.getContentType(), bytes);
	}
}
