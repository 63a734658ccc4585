// Stand-in for the util library's axs.util.video.MilestoneUtils: the Milestone recording server's messages.
package axs.util.video;

import java.util.Map;

public final class MilestoneUtils {

	private MilestoneUtils() {
	}

	public static void getToken(Map<String, String> properties) {
	}

	public static void getCameraConfiguration(Map<String, String> properties, int connectTimeout, int readTimeout,
			boolean soap) {
	}

	public static String printConfiguration(Map<String, String> properties) {
		return properties.toString();
	}

	public static String connectCommandWH(String user, String password, String cameraId, int width, int height,
			int requestId, boolean transcode) {
		return "";
	}

	public static String connectCommandSOAPWH(String token, String cameraId, int width, int height, int requestId,
			boolean transcode) {
		return "";
	}

	public static String liveCommand(int requestId, int compressionRate) {
		return "";
	}

	public static String stopCommand(int requestId, int compressionRate) {
		return "";
	}

	public static boolean isXml(char first) {
		return first == '<';
	}

	public static boolean isHttp(char first) {
		return first == 'I';
	}
}
