// Stand-in for the desktop GUI library's axs.gui.rights.RightUtils.
package axs.gui.rights;

public final class RightUtils {

	private RightUtils() {
	}

	/** What the right of a command starts with, before the command's name. */
	public static String commandPrefix() {
		return "panel.controlsPanel.commands.command.";
	}
}
