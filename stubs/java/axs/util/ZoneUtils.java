// Stand-in for the util library's axs.util.ZoneUtils: the commands of each zone typology.
package axs.util;

public final class ZoneUtils {

	private ZoneUtils() {
	}

	public static String[] getCommands(int typology) {
		switch (typology) {
			case 0: // generic
				return new String[] {"clearCounter", "available"};
			case 1: // anti-passback
				return new String[] {"resetApbUsersMap"};
			case 2:
				return new String[] {"setArmed", "setDisarmed"};
			case 3: // perimetric
				return new String[] {"setArmed", "setDisarmed", "sendRequestStatus", "acknowledge", "setForced",
						"setOutputOn", "setOutputOff", "setInputDisabled", "setInputEnabled", "setOutputDisabled",
						"setOutputEnabled"};
			default:
				return new String[0];
		}
	}
}
