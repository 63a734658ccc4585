// Stand-in for the util library's axs.util.video.ImageGetter: a picture of its size showing a message.
package axs.util.video;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageGetter {

	protected int width;
	protected int height;
	protected boolean imageResize;
	private final String message;

	public ImageGetter(int width, int height) {
		this(width, height, "");
	}

	public ImageGetter(int width, int height, String message) {
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public BufferedImage getImage() {
		return makeBackGroundWithString(message, width, height);
	}

	public Dimension getImageSize() {
		return new Dimension(width, height);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageResize(boolean imageResize) {
		this.imageResize = imageResize;
	}

	public void close() {
	}

	/** The text, centred, on a grey background. */
	public static BufferedImage makeBackGroundWithString(String text, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		FontMetrics metrics = g.getFontMetrics();
		String shown = String.valueOf(text);
		g.drawString(shown, Math.max(0, (width - metrics.stringWidth(shown)) / 2), (height + metrics.getAscent()) / 2);
		g.dispose();
		return image;
	}
}
