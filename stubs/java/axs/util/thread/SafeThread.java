// Stand-in for the util library's axs.util.thread.SafeThread: a daemon thread that runs until shut down.
package axs.util.thread;

public class SafeThread extends Thread {

	protected volatile boolean finished;

	public SafeThread(String name) {
		super(name);
		setDaemon(true);
	}

	public void shutdown() {
		finished = true;
	}
}
