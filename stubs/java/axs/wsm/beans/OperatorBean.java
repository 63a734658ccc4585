// Stand-in for the WSM client library's axs.wsm.beans.OperatorBean: the signed-in operator.
package axs.wsm.beans;

import java.io.Serializable;

public class OperatorBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String language;
	private ProfileBean profile;

	public String getLanguage() {
		return language;
	}

	public ProfileBean getProfile() {
		return profile;
	}
}
