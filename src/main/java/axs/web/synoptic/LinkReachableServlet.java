/*
 * Checks whether a bean exists. The request body is a single JSON value read as an integer id, and
 * a bean of type 53 is looked up with an IdFilter. The reply is an object holding id when the bean
 * is found, or an empty error string when it is not. A missing session becomes an internal server
 * error through HttpStatusException.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.web.HttpCondition;
import axs.web.HttpStatusException;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.wsm.data.query.IdFilter;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet returns a JSON object containing 'id' if the bean referred by 'id' exists,
 * else it returns a JSON object containing 'error' with an empty string.
 *
 */
public class LinkReachableServlet
        extends HttpServlet {
    private static final long serialVersionUID = 5608415065324176566L;

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) 
    		throws ServletException, IOException {
        try {
            final ClientManager manager = AxsSubject.getClientManager();
            HttpCondition.check(manager != null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Session expired.");
        
            // asInt yields 0 for a body that is neither a number nor numeric text, so such a
            // request is looked up as id 0.
            final int id = Jackson.readJsonObject(request).asInt();
            
            // Only whether the result is empty matters; the returned beans are never read.
            final Collection<?> beans = manager.readBean((short) 53, new IdFilter(id));
            if (beans.isEmpty()) {
            	final ObjectNode hrefNode = Jackson.newMapper().getNodeFactory().objectNode();
                hrefNode.put("error", "");
                Jackson.writeJsonTree(response, hrefNode);
            } else {
            	final ObjectNode hrefNode = Jackson.newMapper().getNodeFactory().objectNode();
                hrefNode.put("id", id);
                Jackson.writeJsonTree(response, hrefNode);
            }
            
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (HttpStatusException e) {
            e.sendError(response);
        }
    }
}
