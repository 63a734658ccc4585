// Stand-in for the WSM client library's axs.wsm.descriptor.Geopositionable.
package axs.wsm.descriptor;

import axs.util.geo.GeoPosition;

public interface Geopositionable {

	int getId();

	short getType();

	String getName();

	String getDescription();

	GeoPosition getGeo();
}
