// Stand-in for the WSM client library's axs.wsm.descriptor.Descriptor: an object the server describes.
package axs.wsm.descriptor;

import axs.util.geo.GeoPosition;

import java.io.Serializable;

public class Descriptor implements Geopositionable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private short type;
	private String name;
	private String description;
	private boolean enabled;
	private GeoPosition geo;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public short getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public GeoPosition getGeo() {
		return geo;
	}
}
