// Stand-in for the WSM client library's axs.wsm.data.query.VisibilityOnlyFilter: all objects.
package axs.wsm.data.query;

import com.fasterxml.jackson.databind.JsonNode;

public class VisibilityOnlyFilter implements Filter {

	@Override
	public boolean accept(JsonNode object) {
		return true;
	}
}
