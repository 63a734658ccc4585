// Stand-in for the WSM client library's axs.wsm.data.query.Filter: which objects a query reads.
package axs.wsm.data.query;

import com.fasterxml.jackson.databind.JsonNode;

public interface Filter {

	/** Whether the object, as the stand-in server holds it, passes. */
	boolean accept(JsonNode object);
}
