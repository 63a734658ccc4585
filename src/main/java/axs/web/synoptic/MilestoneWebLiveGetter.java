/*
 * Supplies live frames through ImageGetter by running a MilestoneWebLive thread in the background
 * and returning whatever image it last stored. Before that thread starts, getImageSize opens a
 * short second connection. It logs in, asks for live video and decodes the first frame to fit the
 * window to that frame's aspect ratio, then sends a stop and closes. The resulting width and
 * height size both the shared MilestoneImage and the thread, so the probe must finish before live
 * starts; if it fails, they keep the values passed in.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.gui.util.VcrAxessVideoSettings;
import axs.util.KMP;
import axs.util.video.ImageGetter;
import axs.util.video.MilestoneUtils;
import axs.wsm.core.WSM;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MilestoneWebLiveGetter extends ImageGetter {
	
	private final Logger logger = Logger.getLogger("synoptic.MilestoneWebLiveGetter");
	private int width;
	private int height;
	private String message;
	/**
	 * Owned here: started by the constructor and stopped by close.
	 */
	private MilestoneWebLive live;
	/**
	 * Shared with live: the thread writes frames into it and getImage reads from it.
	 */
	private MilestoneImage mImage;

	/***
	 * 
	 * @param cameraId - camera ID to connect
	 * @param manager - Global manager
	 * @param bundle - resource bundle
	 * @param width - width of the image
	 * @param height - height of the image
	 * @param controllable - use the controllable configuration of the camera
	 */
	public MilestoneWebLiveGetter(int cameraId, ClientManager manager, ResourceBundle bundle, int width, int height, boolean controllable) {
		super(width, height);
		this.height = height;
		this.width = width;
		// Blocks the constructor until the probe connection finishes or fails.
		getImageSize(cameraId, manager, bundle, controllable);
		mImage = new MilestoneImage(this.width, this.height, "");
		
		live = new MilestoneWebLive(cameraId, manager, bundle, mImage, this.width, this.height, controllable);
		live.start();

	}

	@Override
	public BufferedImage getImage() {
		logger.debug("Get image");
		return mImage.readImage();
	}

	@Override
	public void close() {
		logger.debug("close");
		// Stops the live thread and closes its socket; the probe connection was already closed in
		// getImageSize.
		live.shutdown();
	}
	
	/***
	 * gets one picture from the live stream and sets the window size from its
	 * aspect ratio
	 * 
	 * @param cameraId
	 * @param manager
	 * @param bundle
	 * @param controllable - use the controllable configuration of the camera
	 * 
	 */

	private void getImageSize(int cameraId, ClientManager manager, ResourceBundle bundle, boolean controllable) {

		logger.debug("Get Image size");

		Socket socket = null;

		// Own terminator and matcher, separate from the live thread's, since this connection is
		// independent of it.
		byte[] end = new byte[] { 13, 10, 13, 10 };
		KMP kmp = new KMP(end);
		VcrAxessVideoSettings settings = new VcrAxessVideoSettings();

		try {

			WSM.getCachedConfiguration(VcrAxessVideoSettings.CFG_SETTINGS_NAME, settings);

			HashMap<String, String> cameraProperties;

		
			if (controllable) {
				cameraProperties = MilestoneWebConfigUtils.getConfigurationsControllable(cameraId, manager, bundle);
			} else {
				cameraProperties = MilestoneWebConfigUtils.getConfigurations(cameraId, manager, bundle);
			}

			// On a lookup error, width and height stay as passed in and no socket is opened.
			if (cameraProperties.containsKey("error")) {

				return;
			}

			String recPort = cameraProperties.get("recPort");
			if (recPort == null)
				recPort = cameraProperties.get("port");

			int timeout = settings.getMilstoneSocketTimeout();
			socket = new Socket();
			socket.connect(new InetSocketAddress(cameraProperties.get("adress"), Integer.parseInt(recPort)), timeout);

			String token = cameraProperties.get("token");
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// Request ids run 1 for login, 2 for live and 3 for stop.
			int requestid = 1;

			if (token == null) {
				// Width and height are sent as 0 and the last flag as false, unlike the live
				// connection, which sends the window size and true.
				IOUtils.copy(
						new ByteArrayInputStream(
								MilestoneUtils.connectCommandWH(cameraProperties.get("user"), cameraProperties.get("password"),
										cameraProperties.get("cameraHash"), 0, 0, requestid++, false).getBytes()),
						socket.getOutputStream());

			} else {
				IOUtils.copy(new ByteArrayInputStream(MilestoneUtils
						.connectCommandSOAPWH(token, cameraProperties.get("cameraHash"), 0, 0, requestid++, false).getBytes()),
						socket.getOutputStream());
			}
			// This probe uses the recordered buffer size setting, not the live buffer size that
			// MilestoneWebLive uses.
			int size = settings.getMilestoneRecorderedBufferSize();
			byte[] receivedBytes = new byte[size];

			int gotBytes = kmp.readUntil(socket.getInputStream(), receivedBytes);

			Document jxmldoc = builder.build(new ByteArrayInputStream(receivedBytes, 0, gotBytes));

			Element e = jxmldoc.getRootElement();
			List list = e.getChildren("connected");
			if (list.size() == 1 && ((Element) list.get(0)).getText().equals("yes")) {
				logger.debug("Get Image size: connected");
			} else {
				logger.error("Get Image size: fail to connect");
				return;
			}

			int compressionrate = settings.getMilestoneCompressionRate();

			IOUtils.copy(new ByteArrayInputStream(MilestoneUtils.liveCommand(requestid++, compressionrate).getBytes()),
					socket.getOutputStream());
			
			// skip up to 10 non-image messages while waiting for the first image
			int i = 0;
			for (;;) {
				kmp.reset();
				kmp.readUntil(socket.getInputStream(), receivedBytes);
				// An HTTP header means the next segment is the image; any other message counts
				// toward the limit of 10, after which the probe gives up without resizing.
				if (MilestoneUtils.isHttp((char) receivedBytes[0])) {
					kmp.reset();
					int gotBytes1 = kmp.readUntil(socket.getInputStream(), receivedBytes);
					if (gotBytes1 > 0) {
						BufferedImage im = ImageIO.read(new ByteArrayInputStream(receivedBytes, 0, gotBytes1));

						// 1280x720 gives ratio 1.78, so width becomes 640 and height
						// round(640/1.78) = 360; 480x640 gives ratio 0.75, so height becomes 640
						// and width 480. Square frames take the first branch and become 640x640.
						float ratio = (float) im.getWidth() / (float) im.getHeight();

						logger.debug("Image size: " + im.getWidth() + "x" + im.getHeight());
						if (ratio >= 1) {
							width = 640;
							height = Math.round(640 / ratio);
						} else {
							height = 640;
							width = Math.round(640 * ratio);
						}

						logger.debug("Image window size: " + width + " " + height);
					}
					break;
				} else {
					i++;
				}
				if (i == 10)
					break;
			}

			// Ends the stream on this probe connection before the socket is closed in finally.
			IOUtils.copy(new ByteArrayInputStream(MilestoneUtils.stopCommand(requestid++, 75).getBytes()),
					socket.getOutputStream());
		} catch (ArrayIndexOutOfBoundsException e1) {
			// The log hint ties this exception to a message larger than receivedBytes.
			logger.error(
					"Buffer to short: change the plat properties: milestone.recordered.buffer.size");
		} catch (Exception e1) {
			logger.error(e1.getMessage());
		} finally {
			IOUtils.closeQuietly(socket);
		}

	}

	@Override
	public Dimension getImageSize() {
		// Reports the probed window size, or the constructor's values if the probe failed.
		return new Dimension(width, height);
	}

}
