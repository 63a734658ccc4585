package axs.web.shiro;

import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.StationBean;

import com.google.common.base.Strings;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The locale of a page: from a parameter such as it-IT, or from the operator's or the station's language.
 */
public final class WebLocale {

	private WebLocale() {
	}

	public static Locale fromHtmlStyleParameter(HttpServletRequest request, String name) {
		return fromTag(request.getParameter(name));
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
