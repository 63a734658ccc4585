// Stand-in for the WSM client library's axs.wsm.descriptor.ControllableDescriptor: an object that takes commands.
package axs.wsm.descriptor;

public class ControllableDescriptor extends Descriptor {

	private static final long serialVersionUID = 1L;

	private int synopticId;
	private int fieldReferentId;
	private int parentId;

	public int getSynopticId() {
		return synopticId;
	}

	public int getFieldReferentId() {
		return fieldReferentId;
	}

	public int getParentId() {
		return parentId;
	}
}
