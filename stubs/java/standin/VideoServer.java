// Stand-in for the video devices: a Milestone recording server (systeminfo.xml, SOAP login, XML image protocol) and an IP camera (JPEG snapshots) on one port.
package standin;

import axs.util.KMP;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * {@code java -cp target/classes standin.VideoServer PORT USER PASSWORD CAMERA_NAME...}: HTTP GET /systeminfo.xml
 * (the cameras and their ids), the SOAP login (POST, gives a token), any other GET a JPEG snapshot; and, for a first
 * byte '<', the XML image protocol: connect, live (frames streamed as an ImageResponse header block and the JPEG),
 * stop. Every message of that protocol ends with \r\n\r\n.
 */
public class VideoServer implements Closeable {

	private static final Logger logger = Logger.getLogger("standin.VideoServer");
	private static final byte[] END = { 13, 10, 13, 10 };
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final int FRAME_MILLIS = 100;
	private static final int LIVE_WIDTH = 720, LIVE_HEIGHT = 576, SNAPSHOT_WIDTH = 800, SNAPSHOT_HEIGHT = 450;

	private final String basic;
	private final String user;
	private final String password;
	private final Map<String, String> cameras = new LinkedHashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final AtomicInteger snapshots = new AtomicInteger();
	private final ServerSocket serverSocket = new ServerSocket();

	public VideoServer(int port, String user, String password, List<String> cameraNames) throws IOException {
		this.user = user;
		this.password = password;
		basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (String name : cameraNames) {
			cameras.put(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(), name);
		}
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		daemon(this::accept, "VideoServer");
		logger.info("Video server on port " + port + " with cameras " + cameras.values());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: java -cp target/classes standin.VideoServer PORT USER PASSWORD CAMERA_NAME...");
			System.exit(2);
		}
		new VideoServer(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length));
		Thread.currentThread().join();
	}

	/** Stops listening and drops every connection. */
	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private static void daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				connections.add(socket);
				daemon(() -> serve(socket), "VideoServer connection");
			} catch (IOException e) {
				logger.log(Level.FINE, "accept", e);
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket closed = socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == '<') {
				images(in, out);
			} else if (first >= 0) {
				http(in, out);
			}
		} catch (IOException | RuntimeException e) {
			logger.fine("Connection ended: " + e);
		} finally {
			connections.remove(socket);
		}
	}

	private void http(InputStream in, OutputStream out) throws IOException {
		String[] request = line(in).split(" ");
		String authorization = "";
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			String name = header.substring(0, Math.max(0, header.indexOf(':'))).trim();
			String value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Authorization")) {
				authorization = value;
			} else if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(value);
			}
		}
		// Only a Content-Length body is read. A chunked request body, which HTTP/1.1 servers must
		// accept, is left unread here, and the request is handled as if its body were empty.
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			int got = in.read(body, read, length - read);
			if (got < 0) {
				throw new IOException("Request body cut short");
			}
			read += got;
		}
		boolean basicOk = authorization.equals(basic);
		boolean tokenOk = authorization.startsWith("Token ") && tokens.contains(authorization.substring(6));
		if (!basicOk && !tokenOk) {
			respond(out, "401 Unauthorized", "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		} else if (request[0].equals("POST") && basicOk && new String(body, StandardCharsets.UTF_8).contains("<Login>")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			respond(out, "200 OK", "text/xml", (XML + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body><LoginResponse><LoginResult><Token>" + token + "</Token></LoginResult></LoginResponse>"
					+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		} else if (!request[0].equals("GET")) {
			respond(out, "400 Bad Request", "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
		} else if (request[1].equals("/systeminfo.xml")) {
			StringBuilder xml = new StringBuilder(XML + "<systeminfo><cameras>");
			for (Map.Entry<String, String> camera : cameras.entrySet()) {
				xml.append("<camera id=\"").append(camera.getKey()).append("\"><name>").append(escape(camera.getValue()))
						.append("</name></camera>");
			}
			respond(out, "200 OK", "text/xml", xml.append("</cameras></systeminfo>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			respond(out, "200 OK", "image/jpeg", jpeg(draw(request[1], snapshots.incrementAndGet(), SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT)));
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		// Every answer carries Connection: close, and serve() ends after this one request.
		// HTTP/1.1 connections stay open by default, but here a client must reconnect for each
		// request.
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ (status.startsWith("401") ? "\r\nWWW-Authenticate: Basic realm=\"VideoServer\"" : "") + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// the image protocol: connect, then live streams frames until stop or the connection ends
	private void images(InputStream in, OutputStream out) throws IOException {
		KMP kmp = new KMP(END);
		byte[] buffer = new byte[65536];
		String camera = null;
		String liveRequest = null;
		int width = LIVE_WIDTH, height = LIVE_HEIGHT;
		for (int frame = 1;;) {
			if (liveRequest == null || in.available() > 0) {
				String message = new String(buffer, 0, kmp.readUntil(in, buffer), StandardCharsets.UTF_8);
				String method = String.valueOf(tag(message, "methodname"));
				String requestId = tag(message, "requestid");
				if (method.equals("connect")) {
					String token = tag(message, "token");
					boolean authorized = token != null ? tokens.contains(token)
							: user.equals(tag(message, "username")) && password.equals(tag(message, "password"));
					camera = cameras.get(tag(message, "cameraid"));
					String reason = !authorized ? "Invalid credentials" : camera == null ? "Unknown camera" : null;
					String answer = XML + "<methodresponse><requestid>" + requestId + "</requestid><methodname>connect</methodname>"
							+ (reason == null ? "<connected>yes</connected>" : "<connected>no</connected><errorreason>" + reason + "</errorreason>")
							+ "</methodresponse>";
					out.write(answer.getBytes(StandardCharsets.UTF_8));
					out.write(END);
					out.flush();
					if (reason != null) {
						return;
					}
					String wanted = tag(message, "width") + "x" + tag(message, "height");
					if (wanted.matches("[1-9]\\d*x[1-9]\\d*")) {
						width = Integer.parseInt(wanted.split("x")[0]);
						height = Integer.parseInt(wanted.split("x")[1]);
					}
				} else if (method.equals("live") && camera != null) {
					liveRequest = requestId;
				} else if (method.equals("stop")) {
					return;
				}
				continue;
			}
			byte[] jpeg = jpeg(draw(camera, frame++, width, height));
			if (!new String(jpeg, StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) { // else cut short: skip it
				String head = "ImageResponse\r\nRequestId: " + liveRequest + "\r\nContent-type: image/jpeg\r\nContent-length: "
						+ jpeg.length + "\r\nCurrent: " + System.currentTimeMillis() + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write(END);
				out.flush();
			}
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A camera-ish picture: a scene with a moving bar, the title, the frame number and the time. */
	private static BufferedImage draw(String title, int number, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(60, 90, 60));
		g.fillRect(0, height * 2 / 3, width, height);
		g.setColor(Color.ORANGE);
		g.fillRect(number * 8 % width, height / 3, width / 10, height / 3);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 16)));
		int line = g.getFontMetrics().getHeight();
		g.drawString(title, 10, line);
		g.drawString("Frame " + number, 10, 2 * line);
		g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), 10, height - line / 2);
		g.dispose();
		return image;
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("Request cut short");
			}
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).trim();
	}

	private static String tag(String message, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(message);
		return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
