// Stand-in for the WSM client library's axs.wsm.beans.SynopticBean: a synoptic and its nodes.
package axs.wsm.beans;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class SynopticBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private List<Node> nodes = Collections.emptyList();

	public String getName() {
		return name;
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public static class Node implements Serializable {

		private static final long serialVersionUID = 1L;

		private int type;
		private int beanId;
		private short beanType;
		private byte[] blob;

		public int getType() {
			return type;
		}

		public int getBeanId() {
			return beanId;
		}

		public short getBeanType() {
			return beanType;
		}

		public byte[] getBlob() {
			return blob;
		}
	}
}
