/*
 * Reads request parameters, giving back a default when a parameter is absent or, for integers,
 * does not parse.
 */
package axs.web;

import com.google.common.primitives.Ints;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameters with defaults.
 */
public final class Parameters {

	private Parameters() {
	}

	public static String get(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null ? defaultValue : value;
	}

	public static int getInt(HttpServletRequest request, String name, int defaultValue) {
		// An absent parameter, blank text or "4x" all give the default, while " 42 " is trimmed
		// and gives 42.
		Integer value = Ints.tryParse(get(request, name, "").trim());
		return value == null ? defaultValue : value;
	}
}
