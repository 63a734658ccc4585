// Stand-in for the WSM client library's axs.wsm.descriptor.SummaryDescriptor: a group of objects.
package axs.wsm.descriptor;

public class SummaryDescriptor extends Descriptor {

	private static final long serialVersionUID = 1L;

	private short summarizedType;
	private boolean homogeneous;
	private int synopticId;

	public short getSummarizedType() {
		return summarizedType;
	}

	public boolean isHomogeneous() {
		return homogeneous;
	}

	public int getSynopticId() {
		return synopticId;
	}
}
