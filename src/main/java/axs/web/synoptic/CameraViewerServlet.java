/*
 * Streams live camera pictures to the web synoptic, with one image source per session. A POST
 * carries a bean id as its body, checks the session's live-camera count against a configured limit
 * and chooses an ImageGetter for the bean. The getter is a Milestone live getter, an IP camera
 * getter or a placeholder that shows a message. It is stored in a map keyed by session id, and the
 * POST answers with the picture's width and height. GET with command=image then pulls the current
 * frame from that session's getter and writes it as JPEG, while command=close shuts the getter and
 * unregisters the live camera. GET therefore relies on a getter already stored by a POST for the
 * same session.
 */
package axs.web.synoptic;

import axs.client.ClientManagerImpl;
import axs.gui.util.CryptoUtils;
import axs.gui.util.WebAppSettings;
import axs.util.video.IPImageGetter;
import axs.util.video.ImageGetter;
import axs.web.HttpCondition;
import axs.web.HttpStatusException;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.web.shiro.WebLocale;
import axs.wsm.beans.ExtCameraBean;
import axs.wsm.beans.ExtVcrSpectivaBean;
import axs.wsm.core.WSM;
import axs.wsm.data.DataException;
import axs.wsm.data.query.IdFilter;
import axs.wsm.descriptor.ControllableDescriptor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Stopwatch;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/*
 * WEB SynopticServer Camera Viewer servlet.
 */
public class CameraViewerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final Logger logger = Logger.getLogger("synoptic.CameraViewerServlet");
	/**
	 * Default viewer size of 640x480. Each POST works on its own copy, so aspect-ratio resizing
	 * for one IP camera never changes this shared value.
	 */
	private Dimension windowDimension;
	/**
	 * Milliseconds each image GET waits after writing a frame. It stays 0 when the configuration
	 * can't be read.
	 */
	private int sleepTime = 0;
	/**
	 * Shared by all requests and sessions, keyed by session id, and holds one getter per session.
	 * The entry is swapped atomically on each POST.
	 */
	private final ConcurrentHashMap<String, ImageGetter> imageGetters = new ConcurrentHashMap<>();
	/**
	 * Text drawn by placeholder getters for cameras this servlet doesn't stream.
	 */
	private String notManaged = "Not enable on web";
	/**
	 * Compared in doPost with the session's count of active web cameras.
	 */
	private int maxNumberOfCameraLive;

	public CameraViewerServlet() {
		windowDimension = new Dimension(640, 480);
		WebAppSettings synopticSettings = new WebAppSettings();
		try {
			// If this throws DataException, the sleep time stays 0 and only the camera limit is
			// taken from a fresh default WebAppSettings.
			WSM.getCachedConfiguration(WebAppSettings.CFG_SETTINGS_NAME, synopticSettings);
			sleepTime = synopticSettings.getSynopticCameraSleep();
			maxNumberOfCameraLive = synopticSettings.getMaxNumberOfActiveCamera();
		} catch (DataException e) {
			logger.error("Unable to read configuration " + e.getStackTrace());
			logger.error("Using statard values");
			maxNumberOfCameraLive = new WebAppSettings().getMaxNumberOfActiveCamera();
		}
		logger.debug("Initialized with sleep time " + sleepTime);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("GET called");
		// read command
		ClientManagerImpl clientManager = (ClientManagerImpl) AxsSubject.getClientManager();
		Stopwatch stopw = Stopwatch.createStarted();
		String command = request.getParameter("command");
		// A missing command, or one equal to a single space, returns at once with no body.
		if (command == null || command.equals(" "))
			return;

		if (command.equals("image")) {
			logger.debug("get image");
			response.setContentType("image/jpeg");
			OutputStream outputStream = response.getOutputStream();
			// Looks up the getter that doPost stored for this session.
			BufferedImage bimage = imageGetters.get(clientManager.getSessionId()).getImage();
			// When the getter has no frame yet, the response is an image/jpeg with an empty body.
			if (bimage != null) {
				// Copies the frame into a 3-byte BGR image, which has no alpha channel, before
				// encoding it as JPEG.
				BufferedImage outImage = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics g = outImage.getGraphics();
				g.drawImage(bimage, 0, 0, null);
				logger.debug("Image " + bimage);
				logger.debug("Converted image " + outImage);
				ImageIO.write(outImage, "jpg", outputStream);
			}
			try {
				// The pause after each frame spaces out replies to a client that polls for frames
				// repeatedly.
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
			}
			clientManager.updateWebCameraRegistry();
			outputStream.close();
		} else if (command.equals("close")) {
			logger.debug("close");
			// close shuts the getter but leaves it in the map; the next POST swaps it out and
			// closes it again.
			imageGetters.get(clientManager.getSessionId()).close();
			clientManager.removeWebCameraLive();
		}
		logger.debug("Tempo: " + stopw.elapsed(TimeUnit.MILLISECONDS) + " ms");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			ClientManagerImpl clientManager = (ClientManagerImpl) AxsSubject.getClientManager();
			HttpCondition.check(clientManager != null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Session expired.");

			// - NOTE: if null, fall back to operator locale, then request locale
			Locale jspLocale = WebLocale.fromHtmlStyleParameter(request, "locale");
			if (jspLocale == null) {
				jspLocale = WebLocale.fromOperator(clientManager.getOperator());
			}
			if (jspLocale == null) {
				jspLocale = request.getLocale();
			}
			// The bundle supplies the localized too-many-cameras text and is passed on to the
			// Milestone getters.
			ResourceBundle bundle = ResourceBundle.getBundle("data.languages.ProgramResources", jspLocale);

			// Registration comes before the limit check. When the limit is reached, the reply is a
			// JSON error with the default status, and no getter is created.
			clientManager.addToWebCameraRegistry();
			if (clientManager.numberOfActiveWebCameras() >= maxNumberOfCameraLive) {
				ObjectNode result = Jackson.newMapper().getNodeFactory().objectNode();
				result.put("error", bundle.getString("TooManyActiveCameras"));
				Jackson.writeJsonTree(response, result);
				return;
			}

			// read bean id
			StringBuffer jb = new StringBuffer();
			BufferedReader reader = request.getReader();
			char[] charBuffer = new char[128];
			int read;
			while ((read = reader.read(charBuffer)) != -1) {
				jb.append(charBuffer, 0, read);
			}
			int beanId = -1;
			boolean validBeanId;
			// Non-numeric text gets a JSON error reply, while zero or negative ids fail the check
			// below with status 500.
			try {
				beanId = Integer.parseInt(jb.toString().trim());
				validBeanId = beanId > 0;
			} catch (NumberFormatException nfe) {
				logger.error(nfe.getStackTrace());
				ObjectNode result = Jackson.newMapper().getNodeFactory().objectNode();
				result.put("error", "Invalid bean type");
				Jackson.writeJsonTree(response, result);
				return;
			}
			HttpCondition.check(validBeanId, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid bean type");
			ControllableDescriptor descriptor = clientManager.getControllableDescriptor(beanId);
			// Only these two descriptor types are served, and the type picks the getter branch
			// below.
			HttpCondition.check(descriptor.getType() == 76 || descriptor.getType() == 178, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Wroong bean type");
			// this request's window: an IP camera fits it to its aspect ratio
			Dimension windowDimension = new Dimension(this.windowDimension);
			// The Connecting.. placeholder is stored only when the session has no entry yet, so
			// the replace loop below always has an entry to swap.
			ImageGetter image = new ImageGetter(windowDimension.width, windowDimension.height, "Connecting..");
			imageGetters.putIfAbsent(clientManager.getSessionId(), image);
			clientManager.addWebCameraLive();
			boolean isIpCamera = false;
			if (descriptor.getType() == 76) {
				ExtCameraBean camera = (ExtCameraBean) clientManager.readBean(beanId, (short) 76);
				// If a parent bean of type 74 exists, its camera type alone selects a Milestone
				// getter or the not-managed placeholder, and the camera's own type is not
				// consulted.
				Collection<ExtVcrSpectivaBean> vcrSpective = clientManager.readBean((short) 74, new IdFilter(camera.getParentId()));
				if (!vcrSpective.isEmpty()) {
					ExtVcrSpectivaBean spect = vcrSpective.iterator().next();
					if (spect.getCameraType() == 7 || spect.getCameraType() == 8) {
						image = new MilestoneWebLiveGetter(beanId, clientManager, bundle, windowDimension.width, windowDimension.height, false);
					} else {
						image = new ImageGetter(windowDimension.width, windowDimension.height, notManaged);
					}
				} else if (camera.getCameraType() == 1) { // IP Camera
					logger.debug("IP CAMERA");
					isIpCamera = true;
					// read parameters
					String address = camera.getIpAddress();
					int port = camera.getCameraPort();
					String login = camera.getLogin();
					String passw = camera.getPassword();
					// The stored password is decrypted and trimmed before it is used to connect.
					passw = CryptoUtils.decrypt(passw);
					passw = passw.trim();
					boolean newSize = false;
					// Building the IP getter or reading its size may throw. Any exception becomes
					// a placeholder that shows the exception message.
					try {
						image = new IPImageGetter(camera.getCameraCode(), address, port, camera.getAuthorizarionType(), login, passw);
						Dimension size = image.getImageSize();
						logger.debug("image size " + size);
						// Resizing is turned on in the getter whenever the camera's native size
						// differs from the default window.
						if (windowDimension.width != size.width || windowDimension.height != size.height) {
							newSize = true;
						}
						// Example: a 1280x720 picture has a ratio of about 1.78, so the 640x480
						// window becomes 640x360. A 480x640 portrait has a ratio of 0.75, so the
						// height becomes 640 and the width round(640*0.75)=480.
						if (camera.isKeepAR()) {
							float imageAR = (float) size.width / (float) size.height;
							if (imageAR >= 1) { // Image is landscape
								windowDimension.height = Math.round(windowDimension.width / imageAR);
							} else {
								windowDimension.height = windowDimension.width;
								windowDimension.width = Math.round(windowDimension.height * imageAR);
							}

						}
						logger.debug("Resize " + newSize + " " + windowDimension.width + "x" + windowDimension.height);
						image.setWidth(windowDimension.width);
						image.setHeight(windowDimension.height);
						image.setImageResize(newSize);
					} catch (Exception e1) {
						image = new ImageGetter(windowDimension.width, windowDimension.height, e1.getMessage());
					}
				} else {
					image = new ImageGetter(windowDimension.width, windowDimension.height, notManaged);
				}
			} else if (descriptor.getType() == 178) {
				logger.debug("CAMERA_CONTROLLABLE");
				// This type always gets the Milestone getter, with true as its last argument where
				// the parent-based branch passes false.
				image = new MilestoneWebLiveGetter(beanId, clientManager, bundle, windowDimension.width, windowDimension.height, true);
			}
			ImageGetter old;
			// Rereads the current entry until replace succeeds. The getter that is closed is then
			// the one actually displaced, even if another request changed the entry in between.
			do {
				old = imageGetters.get(clientManager.getSessionId());
			} while (!imageGetters.replace(clientManager.getSessionId(), old, image));
			old.close();

			// write response
			ObjectNode result = Jackson.newMapper().getNodeFactory().objectNode();
			int width = windowDimension.width;
			int height = windowDimension.height;
			// IP cameras report the computed window. Other getters report their own image size
			// when they have one, and the window size otherwise.
			if (image != null && !isIpCamera) {
				Dimension size = image.getImageSize();
				if (size != null) {
					width = size.width;
					height = size.height;
				}
			}

			result.put("width", width);
			result.put("height", height);
			Jackson.writeJson(response, result);
		} catch (HttpStatusException e) {
			e.sendError(response);
		}

	}

}
