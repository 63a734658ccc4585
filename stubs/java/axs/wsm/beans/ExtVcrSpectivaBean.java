// Stand-in for the WSM client library's axs.wsm.beans.ExtVcrSpectivaBean: a VCR of cameras; its password is DES bytes.
package axs.wsm.beans;

import java.io.Serializable;

public class ExtVcrSpectivaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int cameraType;
	private String ipAddress;
	private String login;
	private byte[] password;

	public int getCameraType() {
		return cameraType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getLogin() {
		return login;
	}

	public byte[] getPassword() {
		return password;
	}
}
