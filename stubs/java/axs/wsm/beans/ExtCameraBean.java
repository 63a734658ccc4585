// Stand-in for the WSM client library's axs.wsm.beans.ExtCameraBean: a camera; its password is base64 of DES bytes.
package axs.wsm.beans;

import java.io.Serializable;

public class ExtCameraBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int parentId;
	private int cameraType;
	private String ipAddress;
	private int cameraPort;
	private String login;
	private String password;
	private String cameraCode;
	private int authorizarionType;
	private boolean keepAR;

	public String getName() {
		return name;
	}

	public int getParentId() {
		return parentId;
	}

	public int getCameraType() {
		return cameraType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getCameraPort() {
		return cameraPort;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getCameraCode() {
		return cameraCode;
	}

	public int getAuthorizarionType() {
		return authorizarionType;
	}

	public boolean isKeepAR() {
		return keepAR;
	}
}
