// Stand-in for the desktop GUI library's axs.gui.util.WebAppSettings: the web application's settings, WSM configuration "WebAppSettings".
package axs.gui.util;

public class WebAppSettings {

	public static final String CFG_SETTINGS_NAME = "WebAppSettings";

	private int synopticCameraSleep = 0;
	private int maxNumberOfActiveCamera = 4;

	public int getSynopticCameraSleep() {
		return synopticCameraSleep;
	}

	public int getMaxNumberOfActiveCamera() {
		return maxNumberOfActiveCamera;
	}
}
