// Stand-in for the WSM client library's axs.wsm.beans.StationBean: the station's settings.
package axs.wsm.beans;

import java.io.Serializable;

public class StationBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String language;

	public String getLanguage() {
		return language;
	}
}
