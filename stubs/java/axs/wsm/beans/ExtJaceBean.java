// Stand-in for the WSM client library's axs.wsm.beans.ExtJaceBean: a Jace supervisor (protocol 0: Galaxy).
package axs.wsm.beans;

import java.io.Serializable;

public class ExtJaceBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int protocol;

	public int getProtocol() {
		return protocol;
	}
}
