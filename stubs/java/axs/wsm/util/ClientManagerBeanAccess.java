// Stand-in for the desktop GUI library's axs.wsm.util.ClientManagerBeanAccess: the renderer's bean states, which the stand-in renderer does not resolve.
package axs.wsm.util;

import axs.client.ClientManager;

import java.util.Locale;

public class ClientManagerBeanAccess {

	public ClientManagerBeanAccess(ClientManager clientManager, Locale locale) {
	}
}
