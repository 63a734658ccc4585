// Stand-in for the util library's axs.util.configuration.Configuration: named values.
package axs.util.configuration;

import java.util.concurrent.ConcurrentHashMap;

public class Configuration {

	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}
}
