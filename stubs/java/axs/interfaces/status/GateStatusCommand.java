// Stand-in for the server interfaces' axs.interfaces.status.GateStatusCommand: the zone commands of gates.
package axs.interfaces.status;

public interface GateStatusCommand {

	String[] GATE_ZONE_COMMANDS = {"setOutputOn", "setOutputOff", "setInputDisabled", "setInputEnabled",
			"setOutputDisabled", "setOutputEnabled"};
}
