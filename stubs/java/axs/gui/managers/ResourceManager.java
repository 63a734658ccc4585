// Stand-in for the desktop GUI library's axs.gui.managers.ResourceManager: texts of the program's resources.
package axs.gui.managers;

import java.util.ResourceBundle;

public final class ResourceManager {

	private ResourceManager() {
	}

	public static String getString(String key) {
		return ResourceBundle.getBundle("data.languages.ProgramResources").getString(key);
	}
}
