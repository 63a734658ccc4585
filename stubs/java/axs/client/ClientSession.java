// Stand-in for the WSM client library's axs.client.ClientSession: a session with the server.
package axs.client;

public interface ClientSession {

	/** The ids of the objects that a summary groups. */
	int[] getSummarizedObjects(int summaryId);
}
