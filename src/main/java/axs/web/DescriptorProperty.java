package axs.web;

import axs.util.configuration.Configuration;

/**
 * The properties that describe a web application in its configuration.
 */
public enum DescriptorProperty {
	PERMISSIONS,
	AVAILABLE;

	public void set(Configuration conf, Object value) {
		conf.set(name(), value);
	}
}
