// Stand-in for the util library's axs.util.geo.GeoPosition: where an object is on the map, and whether it shows.
package axs.util.geo;

public class GeoPosition {

	private boolean enabled;
	private GeoHash hash;

	public boolean isEnabled() {
		return enabled;
	}

	public GeoHash getHash() {
		return hash;
	}
}
