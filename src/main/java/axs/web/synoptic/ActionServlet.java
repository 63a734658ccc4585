/*
 * Runs a manual synoptic action posted as JSON. It takes the session's client manager and requires
 * a profile right. It then deserializes the body into a SynopticAction and executes it with that
 * manager, answering 200 when it completes.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.web.HttpCondition;
import axs.web.HttpStatusException;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WEB SynopticServer Action servlet.
 */
public class ActionServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		try {
			
			// - Get Inputs
			ClientManager manager = AxsSubject.getClientManager();
			HttpCondition.check(manager != null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// The right is checked before the body is read, so a request lacking it never
			// deserializes or executes an action.
			HttpCondition.check(manager.getProfile().hasRight((short) 25, "actionExecuteManual"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
			SynopticAction action = Jackson.readJson(request, SynopticAction.class);
			
			action.execute(manager);

			// - Response
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (HttpStatusException e) {
			// Any HttpStatusException raised by the checks, the parsing or the action replaces the
			// 200 with this error response.
			e.sendError(response);
		}
	}

}
