// Stand-in for the util library's axs.util.video.IPImageGetter: the snapshots of an IP camera over HTTP.
package axs.util.video;

import java.io.IOException;

public class IPImageGetter extends ImageGetter {

	public IPImageGetter(String cameraCode, String address, int port, int authorizationType, String login,
			String password) throws IOException {
		super(0, 0);
	}
}
