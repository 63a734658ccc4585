// Stand-in for the WSM client library's axs.wsm.data.query.IdFilter: the objects of those ids.
package axs.wsm.data.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.primitives.Ints;

public class IdFilter implements Filter {

	private final int[] ids;

	public IdFilter(int... ids) {
		this.ids = ids;
	}

	@Override
	public boolean accept(JsonNode object) {
		return Ints.contains(ids, object.path("id").asInt());
	}
}
