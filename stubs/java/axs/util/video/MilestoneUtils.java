// Stand-in for the util library's axs.util.video.MilestoneUtils: the Milestone recording server's messages.
package axs.util.video;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class MilestoneUtils {

	private static final String END = "\r\n\r\n";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private MilestoneUtils() {
	}

	/** Logs in with the SOAP Login of http://adress:recPort/ and puts its token. */
	public static void getToken(Map<String, String> properties) {
		String login = XML + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<Login><instanceId>" + escape(properties.get("guid")) + "</instanceId></Login></soap:Body></soap:Envelope>";
		String url = "http://" + properties.get("adress") + ":" + properties.get("recPort") + "/";
		Element response = call(properties, url, basic(properties), login, 5000, 5000);
		if (response != null) {
			Element token = find(response, "Token");
			if (token == null) {
				properties.put("exception", "No token in the login response");
			} else {
				properties.put("token", token.getText());
			}
		}
	}

	/** Puts the cameraHash of the camera named cameraName in http://adress:port/systeminfo.xml. */
	public static void getCameraConfiguration(Map<String, String> properties, int connectTimeout, int readTimeout,
			boolean soap) {
		String authorization = soap ? "Token " + properties.get("token") : basic(properties);
		String url = "http://" + properties.get("adress") + ":" + properties.get("port") + "/systeminfo.xml";
		Element systemInfo = call(properties, url, authorization, null, connectTimeout, readTimeout);
		if (systemInfo != null && systemInfo.getChild("cameras") == null) {
			properties.put("exception", "No cameras in " + url);
		} else if (systemInfo != null) {
			for (Object camera : systemInfo.getChild("cameras").getChildren("camera")) {
				if (((Element) camera).getChildText("name").equals(properties.get("cameraName"))) {
					properties.put("cameraHash", ((Element) camera).getAttributeValue("id"));
				}
			}
		}
	}

	public static String printConfiguration(Map<String, String> properties) {
		return properties.toString();
	}

	public static String connectCommandWH(String user, String password, String cameraId, int width, int height,
			int requestId, boolean transcode) {
		return connect("<username>" + escape(user) + "</username><password>" + escape(password) + "</password>", cameraId,
				width, height, requestId, transcode);
	}

	public static String connectCommandSOAPWH(String token, String cameraId, int width, int height, int requestId,
			boolean transcode) {
		return connect("<token>" + escape(token) + "</token>", cameraId, width, height, requestId, transcode);
	}

	public static String liveCommand(int requestId, int compressionRate) {
		return methodCall(requestId, "live", "<compressionrate>" + compressionRate + "</compressionrate>");
	}

	public static String stopCommand(int requestId, int compressionRate) {
		return methodCall(requestId, "stop", "<compressionrate>" + compressionRate + "</compressionrate>");
	}

	public static boolean isXml(char first) {
		return first == '<';
	}

	public static boolean isHttp(char first) {
		return first == 'I';
	}

	private static String connect(String credentials, String cameraId, int width, int height, int requestId,
			boolean transcode) {
		String size = transcode ? "<transcode><width>" + width + "</width><height>" + height + "</height></transcode>" : "";
		return methodCall(requestId, "connect", credentials + "<cameraid>" + escape(cameraId) + "</cameraid>" + size);
	}

	private static String methodCall(int requestId, String method, String parameters) {
		return XML + "<methodcall><requestid>" + requestId + "</requestid><methodname>" + method + "</methodname>"
				+ parameters + "</methodcall>" + END;
	}

	private static String basic(Map<String, String> properties) {
		String credentials = properties.get("user") + ":" + properties.get("password");
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	// the XML answer of a GET (or a POST of the body), else null with stausError or exception put
	private static Element call(Map<String, String> properties, String url, String authorization, String body,
			int connectTimeout, int readTimeout) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("Authorization", authorization);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("SOAPAction", "Login");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				properties.put("stausError", "HTTP " + status + " from " + url);
				return null;
			}
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			try (InputStream in = connection.getInputStream()) {
				return builder.build(in).getRootElement();
			}
		} catch (Exception e) {
			properties.put("exception", e.toString());
			return null;
		}
	}

	private static Element find(Element element, String name) {
		if (element.getName().equals(name)) {
			return element;
		}
		for (Object child : element.getChildren()) {
			Element found = find((Element) child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
