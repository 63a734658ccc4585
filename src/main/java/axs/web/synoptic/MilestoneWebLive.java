/*
 * Runs a background thread that keeps one recorder connection open and pushes each received frame,
 * or a text picture describing a failure, into the shared mImage. The constructor only loads
 * settings and the camera configuration. run then calls connect, which opens the socket and sends
 * the login, and startLive, which asks for the stream; only after both succeed does it loop over
 * incoming messages. Each message is read up to the end terminator into bytesReceived and sorted
 * by its first character: XML goes to checkStatus or the stop check, while an HTTP header makes
 * getImage read the image body that follows.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.gui.managers.ResourceManager;
import axs.gui.util.VcrAxessVideoSettings;
import axs.util.KMP;
import axs.util.thread.SafeThread;
import axs.util.video.ImageGetter;
import axs.util.video.MilestoneUtils;
import axs.wsm.core.WSM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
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

public class MilestoneWebLive extends SafeThread {

	private final Logger logger = Logger.getLogger("synoptic.MilestoneWebLive");

	// configuration parameters of the camera
	HashMap<String, String> configuration;

	private MilestoneImage mImage;
	private int width;
	private int height;

	/**
	 * volatile because shutdown closes it from another thread while run may be blocked reading
	 * from it.
	 */
	private volatile Socket socket;
	/**
	 * Receive buffer reused for every message; its length, taken from the live buffer size
	 * setting, caps the size of any message or frame.
	 */
	private byte[] bytesReceived;
	private int compressionrate = 75;
	/**
	 * Request number sent with each command: connect sends 1 and leaves 2, then startLive
	 * increments first and sends 3.
	 */
	private int requestid = 1;
	/**
	 * Set by connect and used by every later read and write; null until connect has opened the
	 * socket.
	 */
	private InputStream in = null;
	private OutputStream out = null;

	private KMP kmp;
	/**
	 * Delimiter handed to kmp, which splits the incoming stream into the segments read below.
	 */
	private final byte[] end = new byte[] { 13, 10, 13, 10 };

	private VcrAxessVideoSettings settings = new VcrAxessVideoSettings();
	private ResourceBundle bundle;
	private boolean controllable;

	/***
	 * 
	 * @param cameraId
	 *            - milestone camera selected
	 * @param manager
	 *            - Client manager used to get the configuration of the camera
	 *            and the connection of the client
	 * @param bundle
	 *            - resource bundle passed to the configuration lookup
	 * @param mImage
	 *            - milestone image
	 * @param width
	 *            - setting the width of the image
	 * @param height
	 *            - setting the height of the image
	 * @param controllable
	 *            - get the image only or the controls also
	 */
	public MilestoneWebLive(int cameraId, ClientManager manager, ResourceBundle bundle, MilestoneImage mImage, int width,
			int height, boolean controllable) {
		super("MilestoneWebLive");

		this.mImage = mImage;
		this.width = width;
		this.height = height;
		this.bundle = bundle;
		this.controllable = controllable;
		try {
			// Fills settings from the cached configuration; the buffer size, compression rate and
			// socket timeout used later all come from it.
			WSM.getCachedConfiguration(VcrAxessVideoSettings.CFG_SETTINGS_NAME, settings);

			// get camera parameters
			if (controllable) {
				configuration = MilestoneWebConfigUtils.getConfigurationsControllable(cameraId, manager, bundle);
			} else {
				configuration = MilestoneWebConfigUtils.getConfigurations(cameraId, manager, bundle);
			}

		} catch (RemoteException e) {
			logger.error(e.getMessage());
			// A failed lookup leaves configuration null, so an empty map is created to carry the
			// error text that run shows instead of connecting.
			if (configuration == null)
				configuration = new HashMap<String, String>();
			configuration.put("error", e.getMessage());
		}

		bytesReceived = new byte[settings.getMilestoneLIveBufferSize()];
		compressionrate = settings.getMilestoneCompressionRate();
		// skip end in the reading bytes
		kmp = new KMP(end);
	}

	@Override
	public void run() {

		// Also true when the lookup itself returned an error entry; no socket is opened then, and
		// closeQuietly at the end receives a null socket, which it ignores.
		if (configuration.get("error") != null)
			mImage.changeImage(ImageGetter.makeBackGroundWithString(configuration.get("error"), width, height));
		else
			// first time connection
			if (connect()) {
				logger.debug("Connected");
				// live video
				if (startLive()) {
					logger.debug("Live started");
					while (!finished) {

						try {
							// Clears the matcher state left by the previous read before scanning
							// for the next terminator.
							kmp.reset();
							int gotBytes = kmp.readUntil(in, bytesReceived);

							// document will have xml in case of control commands
							if (MilestoneUtils.isXml((char) bytesReceived[0])) {
								// Parsing covers only the gotBytes of this message, not stale
								// bytes left in the buffer by longer earlier messages.
								Document document = createBuilder()
										.build(new ByteArrayInputStream(bytesReceived, 0, gotBytes));

								if (document.getRootElement().getChild("status") != null) {
									checkStatus(document.getRootElement().getChild("status"));
								} else if (document.getRootElement().getChild("methodname") != null) {
									// A stop method message from the recorder ends the loop just
									// as a lost connection does.
									if (document.getRootElement().getChild("methodname").getText().equals("stop")) {
										finished = true;
									}
								}
							} else if (MilestoneUtils.isHttp((char) bytesReceived[0])) {
								// get the response in case of jpeg image
								getImage();
							}
							// Pauses 10 ms after each handled message; an InterruptedException
							// lands in the catch below, only redraws the picture, and the loop
							// goes on.
							Thread.sleep(10);
						} catch (Exception e) {
							// Any failure, such as malformed XML or a bad status attribute, is
							// drawn as text; only an IOException ends the loop, and other errors
							// let it read the next message.
							mImage.changeImage(
									ImageGetter.makeBackGroundWithString(e.getMessage(), width, height));
							// the connection is lost: the recorder closed it or the read failed
							if (e instanceof IOException) {
								finished = true;
							}
						}
					}
				}
			}

		// Reached on every path, including a failed connect, so the socket is closed whenever run
		// returns.
		IOUtils.closeQuietly(socket);
		logger.debug("live stopped");
	}

	// also ends a read that waits for the recorder
	@Override
	public void shutdown() {
		super.shutdown();
		IOUtils.closeQuietly(socket);
	}

	/**
	 * Builds a new parser on each call with external entities switched off and every entity
	 * resolved to an input with no content, so parsing recorder replies loads nothing from
	 * outside.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}


	
	/***
	 * connect to the camera with credentials or token
	 * 
	 * @return true if the recorder answered that the connection is established
	 */
	private boolean connect() {
		logger.debug("Connecting");
		mImage.changeImage(
				ImageGetter.makeBackGroundWithString("Connecting",
						width, height));

		logger.debug(MilestoneUtils.printConfiguration(configuration));
		// recPort takes priority over port; if both are missing, parseInt fails inside the try
		// below and the picture reads Not connected.
		String recPort = configuration.get("recPort");
		if (recPort == null)
			recPort = configuration.get("port");

		try {

			int timeout = settings.getMilstoneSocketTimeout();
			// Assigned before connect is called, so shutdown can close a socket that is still
			// connecting.
			socket = new Socket();
			socket.connect(new InetSocketAddress(configuration.get("adress"), Integer.parseInt(recPort)), timeout);
			out = socket.getOutputStream();

			in = socket.getInputStream();
		} catch (Exception e) {
			mImage.changeImage(ImageGetter.makeBackGroundWithString(
					"Not connected " + e, width, height));
			return false;
		}

		// use the token if present, otherwise the user credentials
		String token = configuration.get("token");
		SAXBuilder builder = createBuilder();

		try {

			// Both login commands carry the window width and height and the next request id; after
			// this step requestid is 2.
			if (token == null) {
				IOUtils.copy(new ByteArrayInputStream(MilestoneUtils.connectCommandWH(configuration.get("user"),
						configuration.get("password"), configuration.get("cameraHash"), width, height, requestid++, true).getBytes()), out);

			} else {
				IOUtils.copy(
						new ByteArrayInputStream(MilestoneUtils
								.connectCommandSOAPWH(token, configuration.get("cameraHash"), width, height, requestid++, true).getBytes()),
						out);
			}

			// wait for the response
			int gotBytes = kmp.readUntil(in, bytesReceived);

			// The login reply must be XML with exactly one connected element reading yes; a single
			// errorreason element, if present, is appended to the notConnected text.
			Document jxmldoc = builder.build(new ByteArrayInputStream(bytesReceived, 0, gotBytes));

			Element e = jxmldoc.getRootElement();
			List list = e.getChildren("connected");
			if (list.size() == 1) {
				if (((Element) list.get(0)).getText().equals("yes"))
					return true;
				else {

					list = e.getChildren("errorreason");

					String errorreason = "";

					if (list.size() == 1)
						errorreason = ((Element) list.get(0)).getText();
					mImage.changeImage(
							ImageGetter.makeBackGroundWithString(
									"notConnected;"
											+ errorreason,
									width, height));
					return false;
				}
			} else {
				// With zero or several connected elements, false is returned without redrawing, so
				// the Connecting picture stays.
				return false;
			}

		} catch (Exception ee) {
			mImage.changeImage(ImageGetter.makeBackGroundWithString(
					"Error:" + ee,
					width, height));
			return false;
		}

	}

	/***
	 * start the live video
	 * 
	 * @return true if the live command was sent
	 */
	private boolean startLive() {
		try {

			// Incremented before sending, so the live command after connect carries id 3.
			requestid++;
			logger.debug("start live command sent, request ID " + requestid);
			// Success only means the command was written; the recorder's answers arrive later
			// through the loop in run.
			IOUtils.copy(new ByteArrayInputStream(MilestoneUtils.liveCommand(requestid, compressionrate).getBytes()), out);

			return true;

		} catch (Exception e) {
			mImage.changeImage(ImageGetter.makeBackGroundWithString(
					"Error:" + e, width, height));
			return false;
		}

	}

	/**
	 * Scans status items in order; the first with id 5, 6 or 7 and a nonzero value has its
	 * description drawn and ends the scan. A missing or non-numeric id or value throws
	 * NumberFormatException, which run's catch draws as text.
	 */
	private void checkStatus(Element e) {
		List list = e.getChildren("statusitem");
		for (int i = 0; i < list.size(); i++) {

			Element e1 = (Element) list.get(i);

			int id = Integer.parseInt(e1.getAttributeValue("id"));

			if ((id == 5) || (id == 6) || (id == 7)) {

				int value = Integer.parseInt(e1.getAttributeValue("value"));

				if (value != 0) {
					mImage.changeImage(ImageGetter.makeBackGroundWithString(
							"error: " + e1.getAttributeValue("description"), width,
							height));
					break;
				}
			}
		}

	}

	/***
	 * gets the image from the recorder, in case of size mismatch, gray
	 * background will provided
	 */

	private void getImage() {
		kmp.reset();

		int size = -1;
		try {
			// Called right after an HTTP header segment, so this read takes the following segment,
			// the image bytes, into the same buffer that held the header.
			size = kmp.readUntil(in, bytesReceived);

		} catch (IOException e) {
			// A failed read keeps size at -1, so the else branch below also runs.
			logger.debug("Buffer to small or image currupted (buffered size "
					+ settings.getMilestoneLIveBufferSize() + ")");
			mImage.changeImage(ImageGetter.makeBackGroundWithString(
					"Error: " + ResourceManager.getString("milestone.malformedImageOrBufferTooSmall"), width,
					height));
		}

		if (size > 0) {
			try {
				// ImageIO chooses the decoder from the bytes themselves; a decode failure draws
				// the exception text instead of a frame.
				BufferedImage im = ImageIO.read(new ByteArrayInputStream(bytesReceived, 0, size));

				mImage.changeImage(im);

			} catch (Exception e) {
				logger.error(e.getMessage());
				mImage.changeImage(ImageGetter.makeBackGroundWithString(" Error: " + e, width, height));
			}
		} else {
			logger.error(
					"Buffer to small or image currupted (buffered size " + settings.getMilestoneLIveBufferSize() + ")");
			mImage.changeImage(ImageGetter.makeBackGroundWithString(
					" Error: " + ResourceManager.getString("milestone.malformedImageOrBufferTooSmall"), width,
					height));

		}
	}

}
