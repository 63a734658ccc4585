/*
 * Moves JSON between servlet requests and responses through one shared ObjectMapper: the read
 * methods bind the request body to a class or a tree, and the write methods set JSON headers
 * before streaming a value out.
 */
package axs.web.jackson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads requests and writes responses as JSON in UTF-8.
 */
public final class Jackson {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Jackson() {
	}

	/**
	 * A fresh mapper, apart from the shared one, so a caller can configure it alone.
	 */
	public static ObjectMapper newMapper() {
		return new ObjectMapper();
	}

	public static <T> T readJson(HttpServletRequest request, Class<T> type) throws IOException {
		return MAPPER.readValue(request.getInputStream(), type);
	}

	public static JsonNode readJsonObject(HttpServletRequest request) throws IOException {
		return MAPPER.readTree(request.getInputStream());
	}

	public static void writeJson(HttpServletResponse response, Object value) throws IOException {
		// Set before any bytes are written, while the headers can still change.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		MAPPER.writeValue(response.getOutputStream(), value);
	}

	public static void writeJsonTree(HttpServletResponse response, JsonNode tree) throws IOException {
		writeJson(response, tree);
	}

	/** A map of the keys and values given in turn, in that order. */
	public static Map<String, Object> mapOf(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Arguments alternate key and value, so mapOf("a", 1, "b", 2) gives {a=1, b=2}; an odd
		// count throws on the missing last value, and a key that is not a String fails the cast.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
