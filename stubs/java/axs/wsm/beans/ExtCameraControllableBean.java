// Stand-in for the WSM client library's axs.wsm.beans.ExtCameraControllableBean: a camera controllable under a Milestone VCR controllable.
package axs.wsm.beans;

import java.io.Serializable;

public class ExtCameraControllableBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int parentId;

	public String getName() {
		return name;
	}

	public int getParentId() {
		return parentId;
	}
}
