// Stand-in for the server interfaces' axs.interfaces.visible.ZoneVisibleCommand: the commands of a zone.
package axs.interfaces.visible;

public interface ZoneVisibleCommand {

	String[] APB_ZONE_COMMANDS = {"resetApbUsersMap"};

	void clearCounter();

	void available();

	void setArmed();

	void setDisarmed();

	void acknowledge();

	void setForced();

	void setOutputOn();

	void setOutputOff();

	void setInputDisabled();

	void setInputEnabled();

	void setOutputDisabled();

	void setOutputEnabled();

	void resetApbUsersMap();

	boolean sendRequestStatus();

	void setZoneSize(int size);
}
