/*
 * Kinds of input a synoptic command needs, mapped from command names by CommandMetadata. Every
 * constant uses the no-argument constructor, so isImplemented is false for all.
 */
package axs.web.synoptic;

public enum CommandInput {
	
	FIRMWARE_DOWNLOAD,
	OPENING_COUNT,
	DATE_TIME,
	ACTION,
	ENABLED_CUSTOM_TRAP,
	APB_GROUP,
	FM_OR_FC,
	FM_NON_LOCAL,
	FM_TO_ACQUIRE,
	FM_TO_ACQUIRE_SITE,
	EXPORT_TRANSACTION,
	PROC,
	ZONE_SIZE,
	DELETE_PROC,
	JOB,
	EMAIL,
	RUNNING_JOB,
	SELECTION_END,
	FIRMWARE_UPDATE,
	IDLE_MESSAGE;
	
	private final boolean implemented;

	private CommandInput() {
		this(false);
	}

	private CommandInput(boolean implemented) {
		this.implemented = implemented;
	}

	public boolean isImplemented() {
		return implemented;
	}
}
