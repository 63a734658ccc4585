// Stand-in for the WSM client library's axs.wsm.beans.CommandMethod: a command of a bean type.
package axs.wsm.beans;

import java.lang.reflect.Method;

public class CommandMethod {

	private final short type;
	private final Method method;

	public CommandMethod(short type, Method method) {
		this.type = type;
		this.method = method;
	}

	public short getType() {
		return type;
	}

	public Method getMethod() {
		return method;
	}
}
