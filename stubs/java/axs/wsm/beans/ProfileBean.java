// Stand-in for the WSM client library's axs.wsm.beans.ProfileBean: the operator's rights, by bean type.
package axs.wsm.beans;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProfileBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, List<String>> rights = Collections.emptyMap();

	public boolean hasRight(short type, String right) {
		List<String> typeRights = rights.get(Short.toString(type));
		return typeRights != null && typeRights.contains(right);
	}
}
