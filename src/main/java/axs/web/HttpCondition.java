package axs.web;

/**
 * Checks a condition of a request, ending it with an HTTP status where it fails.
 */
public final class HttpCondition {

	private HttpCondition() {
	}

	public static void check(boolean condition, int status) throws HttpStatusException {
		check(condition, status, null);
	}

	public static void check(boolean condition, int status, String message) throws HttpStatusException {
		if (!condition) {
			throw new HttpStatusException(status, message);
		}
	}
}
