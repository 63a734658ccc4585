// Stand-in for the server interfaces' axs.interfaces.visible.FieldManagerVisibleCommand: commands of field managers and controllers.
package axs.interfaces.visible;

public interface FieldManagerVisibleCommand {

	String getHardwareInfo();

	String getSystemStats();
}
