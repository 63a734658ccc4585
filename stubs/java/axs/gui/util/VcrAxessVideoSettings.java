// Stand-in for the desktop GUI library's axs.gui.util.VcrAxessVideoSettings: the video settings, WSM configuration "VcrAxessVideoSettings".
package axs.gui.util;

public class VcrAxessVideoSettings {

	public static final String CFG_SETTINGS_NAME = "VcrAxessVideoSettings";

	private int milstoneServerPort = 7563;
	private int milstoneSOAPServerPort = 80;
	private int milstoneSocketTimeout = 5000;
	private int milestoneLIveBufferSize = 2000000;
	private int milestoneRecorderedBufferSize = 2000000;
	private int milestoneCompressionRate = 75;

	public int getMilstoneServerPort() {
		return milstoneServerPort;
	}

	public int getMilstoneSOAPServerPort() {
		return milstoneSOAPServerPort;
	}

	public int getMilstoneSocketTimeout() {
		return milstoneSocketTimeout;
	}

	public int getMilestoneLIveBufferSize() {
		return milestoneLIveBufferSize;
	}

	public int getMilestoneRecorderedBufferSize() {
		return milestoneRecorderedBufferSize;
	}

	public int getMilestoneCompressionRate() {
		return milestoneCompressionRate;
	}
}
