package axs.web.shiro;

import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.StationBean;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The locale of a page: from a parameter such as it-IT, or from the operator's or the station's language.
 */
public final class WebLocale {

	private WebLocale() {
	}

	/** From the query string only: a form's body stays for the servlet to read. */
	public static Locale fromHtmlStyleParameter(HttpServletRequest request, String name) throws UnsupportedEncodingException {
		String query = Strings.nullToEmpty(request.getQueryString());
		for (String parameter : Splitter.on('&').split(query)) {
			if (parameter.startsWith(name + "=")) {
				return fromTag(URLDecoder.decode(parameter.substring(name.length() + 1), "UTF-8"));
			}
		}
		return null;
	}

	public static Locale fromOperator(OperatorBean operator) {
		return operator == null ? null : fromTag(operator.getLanguage());
	}

	public static Locale fromStation(StationBean station) {
		return station == null ? null : fromTag(station.getLanguage());
	}

	private static Locale fromTag(String tag) {
		return Strings.isNullOrEmpty(tag) ? null : Locale.forLanguageTag(tag);
	}
}
