// Stand-in for the sign-in's axs.web.shiro.AxsSubject: one operator, the data file's, always signed in.
package axs.web.shiro;

import axs.client.ClientManager;
import axs.client.ClientManagerImpl;
import axs.wsm.beans.OperatorBean;

public final class AxsSubject {

	private static ClientManagerImpl clientManager;

	private AxsSubject() {
	}

	public static synchronized ClientManager getClientManager() {
		if (clientManager == null) {
			clientManager = new ClientManagerImpl();
		}
		return clientManager;
	}

	public static OperatorBean getOperator() {
		return getClientManager().getOperator();
	}
}
