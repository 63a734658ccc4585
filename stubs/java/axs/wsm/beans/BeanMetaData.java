// Stand-in for the WSM client library's axs.wsm.beans.BeanMetaData: the commands of each bean type.
package axs.wsm.beans;

import axs.interfaces.visible.FieldManagerVisibleCommand;
import axs.interfaces.visible.ZoneVisibleCommand;

public final class BeanMetaData {

	private BeanMetaData() {
	}

	/** The interface of the commands that a bean of that type shows, or null. */
	public static Class<?> visibleCommand(short type) {
		switch (type) {
			case 2:
				return ZoneVisibleCommand.class;
			case 3:
			case 4:
				return FieldManagerVisibleCommand.class;
			default:
				return null;
		}
	}

	/** Whether the field confirms the command later: a zone's arming and disarming. */
	public static boolean isManagedCommand(CommandMethod command) {
		if (command.getType() != 2 || command.getMethod() == null) {
			return false;
		}
		String name = command.getMethod().getName();
		return name.equals("setArmed") || name.equals("setDisarmed");
	}
}
