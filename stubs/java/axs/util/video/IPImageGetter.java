// Stand-in for the util library's axs.util.video.IPImageGetter: the snapshots of an IP camera over HTTP.
package axs.util.video;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public class IPImageGetter extends ImageGetter {

	private static final int TIMEOUT = 5000;
	private final URL url;
	private final String authorization;

	/** Takes a first snapshot: its size is the image size. */
	public IPImageGetter(String cameraCode, String address, int port, int authorizationType, String login,
			String password) throws IOException {
		super(0, 0);
		url = new URL("http://" + address + ":" + port + cameraCode);
		String credentials = login + ":" + password;
		authorization = authorizationType == 1
				? "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) : null;
		BufferedImage first = snapshot();
		width = first.getWidth();
		height = first.getHeight();
	}

	/** The camera's snapshot, scaled to the width and height when resized; else the error on grey. */
	@Override
	public BufferedImage getImage() {
		try {
			BufferedImage image = snapshot();
			if (!imageResize) {
				return image;
			}
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			return scaled;
		} catch (IOException e) {
			return makeBackGroundWithString(e.getMessage(), width, height);
		}
	}

	private BufferedImage snapshot() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Camera " + url + " answered HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			BufferedImage image = ImageIO.read(in);
			if (image == null) {
				throw new IOException("Camera " + url + " sent no image");
			}
			return image;
		}
	}
}
