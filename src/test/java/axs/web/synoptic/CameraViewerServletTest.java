package axs.web.synoptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import axs.client.ClientManagerImpl;
import axs.gui.util.WebAppSettings;
import axs.util.video.ImageGetter;
import axs.web.shiro.AxsSubject;
import axs.wsm.core.WSM;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.VideoServer;

/** The live camera viewer against the video devices' stand-in on port 9081 (the data file's cameras). */
public class CameraViewerServletTest {

	/**
	 * Expected messages come from the same bundle, so they follow its wording rather than fixed
	 * strings.
	 */
	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("data.languages.ProgramResources");
	/**
	 * Static and built lazily in videoServerUp, because a test closes it and sets it to null; the
	 * next test then gets a new one.
	 */
	private static VideoServer videoServer;

	@Before
	public void videoServerUp() throws Exception {
		// Starting is done once per JVM; later calls return the running webapp.
		WebappServer.start();
		if (videoServer == null) {
			videoServer = new VideoServer(9081, "admin", "secret", Arrays.asList("Lobby", "Parking", "Gate"));
		}
	}

	@AfterClass
	public static void videoServerDown() throws Exception {
		if (videoServer != null) {
			videoServer.close();
			videoServer = null;
		}
	}

	@Test
	public void ipCameraShowsItsSnapshotsInTheWindowOfItsAspectRatio() throws Exception {
		// The count before opening; it must come back to this after close, or close left the view
		// counted.
		int active = registry().numberOfActiveWebCameras();
		JsonNode size = open("311");
		try {
			assertEquals(640, size.get("width").asInt());
			// 800x450 scaled to the 640 width gives 640 * 450 / 800 = 360.
			assertEquals(360, size.get("height").asInt()); // the camera's 800x450
			byte[] picture = awaitPicture(CameraViewerServletTest::isFrame);
			assertTrue(isFrame(picture));
			assertEquals(640, image(picture).getWidth());
			assertEquals(360, image(picture).getHeight());
		} finally {
			close();
		}
		assertEquals(active, registry().numberOfActiveWebCameras());
		// the next view has the whole window again
		size = open("315");
		close();
		// 480 is the full window height, so the previous view's aspect ratio was not kept.
		assertEquals(480, size.get("height").asInt());
	}

	@Test
	public void milestoneCamerasStreamLiveFramesUntilClosed() throws Exception {
		// Lobby under the type-7 VCR, Parking under the type-8 VCR (token), Gate the camera controllable (token)
		for (String camera : new String[] { "312", "313", "301" }) {
			int active = registry().numberOfActiveWebCameras();
			int connections = connectionsToTheRecorder();
			// Only threads named MilestoneWebLive; the difference after open gives exactly the
			// ones this view started.
			Set<Thread> started = liveThreads();
			JsonNode size = open(camera);
			started = Sets.difference(liveThreads(), started);
			try {
				assertEquals(camera, 640, size.get("width").asInt());
				// 720x576 scaled to 640 wide gives 640 * 576 / 720 = 512.
				assertEquals(camera, 512, size.get("height").asInt()); // the recorder's 720x576
				assertEquals(camera, active + 1, registry().numberOfActiveWebCameras());
				assertEquals(camera, 1, started.size());
				final byte[] first = awaitPicture(CameraViewerServletTest::isFrame);
				assertTrue(camera, isFrame(first));
				assertEquals(camera, 640, image(first).getWidth());
				assertEquals(camera, 512, image(first).getHeight());
				// A second, different picture shows that frames keep arriving rather than one
				// snapshot.
				byte[] next = awaitPicture(picture -> !Arrays.equals(first, picture));
				assertTrue(camera, isFrame(next) && !Arrays.equals(first, next));
			} finally {
				close();
			}
			assertEquals(camera, active, registry().numberOfActiveWebCameras());
			for (Thread live : started) {
				// Close must end the live thread within 5 seconds.
				live.join(5000);
				assertFalse(camera, live.isAlive());
			}
			// neither the live connection nor the one that read the picture size stays open
			assertEquals(camera, connections, awaitConnectionsToTheRecorder(connections));
		}

		// a view opened over another one ends the other's live connection
		int connections = connectionsToTheRecorder();
		open("312");
		open("313");
		close();
		// Two opens counted two views but only one close ran, so the second is taken off here to
		// keep the count right for later tests.
		registry().removeWebCameraLive(); // each open counts a view
		assertEquals(connections, awaitConnectionsToTheRecorder(connections));
	}

	@Test
	public void errorsAreShownOnThePictureOrAnswered() throws Exception {
		// a camera the recording server does not know
		expectMessage("314", TEXTS.getString("Milestone.nocamera") + " Roof");

		// more live views than maxNumberOfActiveCamera (3)
		int free = 3 - registry().numberOfActiveWebCameras();
		try {
			for (int i = 0; i < free; i++) {
				assertTrue(open("315").has("width"));
			}
			// The refused open added no view, so only the successful ones are closed below.
			assertEquals(TEXTS.getString("TooManyActiveCameras"), open("315").get("error").asText());
			assertEquals(3, registry().numberOfActiveWebCameras());
		} finally {
			for (int i = 0; i < free; i++) {
				close();
			}
		}

		// a body that is not a number
		assertEquals("Invalid bean type", open("Lobby").get("error").asText());
		// a body that comes in two reads
		assertTrue(open("31", "5").has("width"));
		close();

		// a recorder password that does not decrypt: the view opens on the whole window, to show why
		assertEquals(480, open("316").get("height").asInt());
		close();

		// settings that do not read: the standard limit of live views
		Map<String, JsonNode> configurations = WSM.getSite().configurations;
		// The settings are swapped only while the servlet is created and always restored, so
		// /camera and other tests keep the real ones.
		WSM.getSite().configurations = Collections.singletonMap(WebAppSettings.CFG_SETTINGS_NAME,
				WSM.MAPPER.readTree("{\"maxNumberOfActiveCamera\": \"three\"}"));
		try {
			// A separate path, so the servlet at /camera keeps the settings it was created with.
			WebappServer.start().addServlet(new ServletHolder(new CameraViewerServlet()), "/cameraWithStandardSettings");
		} finally {
			WSM.getSite().configurations = configurations;
		}
		assertTrue(WebappServer.post("/cameraWithStandardSettings", "315").json().has("width"));
		assertEquals(200, WebappServer.get("/cameraWithStandardSettings?command=close").status);

		// the recorder ends the live stream: the view shows it and stops reading
		Set<Thread> started = liveThreads();
		open("312");
		started = Sets.difference(liveThreads(), started);
		try {
			awaitPicture(CameraViewerServletTest::isFrame);
			videoServer.close();
			// Null, so videoServerUp builds a new server for the following tests.
			videoServer = null;
			for (Thread live : started) {
				live.join(5000);
				assertFalse(live.isAlive());
			}
			// Waits until the picture is a message background instead of a frame.
			assertFalse(isFrame(awaitPicture(picture -> !isFrame(picture))));
		} finally {
			close();
		}

		// the recording server down: the failed configuration lookup leaves no address and port to connect to
		String noPort = null;
		try {
			// The JVM's own message for parsing null, so the expected text matches whatever
			// wording the running JDK uses.
			Integer.parseInt(null);
		} catch (NumberFormatException e) {
			noPort = e.toString();
		}
		expectMessage("312", "Not connected " + noPort);
	}

	private static void expectMessage(String camera, String text) throws Exception {
		JsonNode size = open(camera);
		try {
			// Built as the servlet encodes it, so the JPEG bytes can be compared exactly.
			final byte[] expected = jpeg(
					ImageGetter.makeBackGroundWithString(text, size.get("width").asInt(), size.get("height").asInt()));
			assertArrayEquals(text, expected, awaitPicture(picture -> Arrays.equals(expected, picture)));
		} finally {
			close();
		}
	}

	private static JsonNode open(String... bodyParts) throws Exception {
		WebappServer.Response response = WebappServer.post("/camera", bodyParts);
		assertEquals(response.text(), 200, response.status);
		return response.json();
	}

	private static void close() throws Exception {
		assertEquals(200, WebappServer.get("/camera?command=close").status);
	}

	// the current picture, polled until wanted or 5 seconds passed
	private static byte[] awaitPicture(Predicate<byte[]> wanted) throws Exception {
		// After 5 seconds, the last picture is returned even if unwanted, so the caller's
		// assertion shows what came instead.
		long deadline = System.currentTimeMillis() + 5000;
		byte[] picture = WebappServer.get("/camera?command=image").body;
		while (!wanted.test(picture) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			picture = WebappServer.get("/camera?command=image").body;
		}
		return picture;
	}

	// a camera's picture, not the grey background of a message
	private static boolean isFrame(byte[] jpeg) {
		BufferedImage image = image(jpeg);
		// An image ImageIO cannot read counts as grey, so it is never taken for a frame.
		Color corner = new Color(image == null ? Color.GRAY.getRGB() : image.getRGB(2, 2));
		// Sum of distances from mid-grey 128 must exceed 40; for example, a corner of (150, 140,
		// 130) gives 22 + 12 + 2 = 36, which is not a frame.
		return Math.abs(corner.getRed() - 128) + Math.abs(corner.getGreen() - 128) + Math.abs(corner.getBlue() - 128) > 40;
	}

	private static BufferedImage image(byte[] jpeg) {
		try {
			return ImageIO.read(new ByteArrayInputStream(jpeg));
		} catch (Exception e) {
			// Unreadable bytes fail the test instead of throwing an unchecked exception.
			throw new AssertionError("Not an image: " + e);
		}
	}

	// as CameraViewerServlet writes a picture
	private static byte[] jpeg(BufferedImage picture) throws Exception {
		// Redrawn into a 3-byte BGR image, so the JPEG has no alpha channel.
		BufferedImage out = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		out.getGraphics().drawImage(picture, 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static int awaitConnectionsToTheRecorder(int expected) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		// Waits only while connections exceed the expected count; the real count is returned so
		// the assertion reports it.
		while (connectionsToTheRecorder() > expected && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return connectionsToTheRecorder();
	}

	private static ClientManagerImpl registry() {
		return (ClientManagerImpl) AxsSubject.getClientManager();
	}

	// this machine's connections to the recorder's port, but those closed and waiting (TIME_WAIT)
	private static int connectionsToTheRecorder() throws Exception {
		int connections = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// Field 2 is the remote address as hex IP:PORT, with 9081 written as :2381; state
				// 06 is TIME_WAIT. The header line never matches. This reads Linux /proc only.
				if (fields[2].endsWith(String.format(":%04X", 9081)) && !fields[3].equals("06")) {
					connections++;
				}
			}
		}
		return connections;
	}

	private static Set<Thread> liveThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("MilestoneWebLive")) {
				threads.add(thread);
			}
		}
		return threads;
	}
}
