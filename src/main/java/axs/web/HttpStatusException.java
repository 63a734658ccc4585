package axs.web;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP status, with an optional message, that ends the handling of a request.
 */
public class HttpStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public HttpStatusException(int status, String message) {
		super(message);
		this.status = status;
	}

	public void sendError(HttpServletResponse response) throws IOException {
		if (getMessage() == null) {
			response.sendError(status);
		} else {
			response.sendError(status, getMessage());
		}
	}
}
