// Stand-in for the server interfaces' axs.interfaces.visible.CeiBaseVisibleCommand: the zone commands of security panels.
package axs.interfaces.visible;

public interface CeiBaseVisibleCommand {

	String[] SEC_ZONE_COMMANDS = {"setArmed", "setDisarmed", "acknowledge", "setForced", "sendRequestStatus"};
}
