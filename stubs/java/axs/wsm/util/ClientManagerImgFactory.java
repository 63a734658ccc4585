// Stand-in for the desktop GUI library's axs.wsm.util.ClientManagerImgFactory: the renderer's images, which the stand-in renderer does not draw.
package axs.wsm.util;

import axs.client.ClientManager;

public class ClientManagerImgFactory {

	public ClientManagerImgFactory(ClientManager clientManager) {
	}
}
