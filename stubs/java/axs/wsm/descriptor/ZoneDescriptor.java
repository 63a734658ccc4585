// Stand-in for the WSM client library's axs.wsm.descriptor.ZoneDescriptor.
package axs.wsm.descriptor;

public class ZoneDescriptor extends ControllableDescriptor {

	private static final long serialVersionUID = 1L;

	private int typology;
	private int secId;

	public int getTypology() {
		return typology;
	}

	public int getSecId() {
		return secId;
	}
}
