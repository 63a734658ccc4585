// Stand-in for the WSM client library's axs.wsm.data.DataException: a server error with its code (5: not found).
package axs.wsm.data;

import java.rmi.RemoteException;

public class DataException extends RemoteException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public DataException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
