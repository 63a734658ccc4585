// Stand-in for the WSM client library's axs.wsm.beans.ExtVcrControllableBean: a Milestone VCR controllable; its password is DES bytes.
package axs.wsm.beans;

import java.io.Serializable;

public class ExtVcrControllableBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ipAddress;
	private String imageServerLogin;
	private byte[] imageServerPassword;
	private int imageSeverPort;
	private int vcrType;

	public String getIpAddress() {
		return ipAddress;
	}

	public String getImageServerLogin() {
		return imageServerLogin;
	}

	public byte[] getImageServerPassword() {
		return imageServerPassword;
	}

	public int getImageSeverPort() {
		return imageSeverPort;
	}

	public int getVcrType() {
		return vcrType;
	}
}
