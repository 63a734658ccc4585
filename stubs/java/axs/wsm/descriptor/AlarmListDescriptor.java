// Stand-in for the WSM client library's axs.wsm.descriptor.AlarmListDescriptor: an alarm on an object.
package axs.wsm.descriptor;

import java.io.Serializable;

public class AlarmListDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private short objectType;
	private int objectId;
	private boolean acknowledged;

	public short getObjectType() {
		return objectType;
	}

	public int getObjectId() {
		return objectId;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
