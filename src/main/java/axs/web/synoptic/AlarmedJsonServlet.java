/*
 * Lists as JSON each distinct object with at least one unacknowledged alarm. It reads the
 * session's full alarm list, skips acknowledged entries and folds each alarm's object type and id
 * into one long key. It emits one record per key, then adds success and total fields.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.util.MathUtils;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.wsm.descriptor.AlarmListDescriptor;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gnu.trove.TLongHashSet;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlarmedJsonServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		ClientManager client = AxsSubject.getClientManager();
		@SuppressWarnings("unchecked")
		Collection<AlarmListDescriptor> alarms = client.alarmList(null);
		TLongHashSet alreadySaw = new TLongHashSet();
		
		ObjectNode result = Jackson.newMapper().getNodeFactory().objectNode();
		ArrayNode arrayNode = result.putArray("records");
		
		for (AlarmListDescriptor al : alarms) {
			if (al.isAcknowledged()) {
				continue;
			}
			// This long serves both as the record id and as the key for dropping repeats of the
			// same object.
			long placeId = MathUtils.getLong(al.getObjectType(), al.getObjectId());
			// TLongHashSet.add returns false for a key already present, so only the first
			// unacknowledged alarm per object yields a record.
			if (!alreadySaw.add(placeId)) {
				continue;
			}
			
			ObjectNode element = arrayNode.addObject();
			element.put("id", placeId);
			element.put("beanId", al.getObjectId());
			element.put("beanType", al.getObjectType());
		}
		
		response.setStatus(HttpServletResponse.SC_OK);
		result.put("success", true);
		// total counts records after acknowledged and repeated entries are filtered out, not the
		// alarms read.
		result.put("total", arrayNode.size());
		Jackson.writeJsonTree(response, result);
	}

}
