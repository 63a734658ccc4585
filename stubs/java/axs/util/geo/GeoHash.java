// Stand-in for the util library's axs.util.geo.GeoHash: a base-32 geohash; one of full precision is a point.
package axs.util.geo;

public class GeoHash {

	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	private static final int POINT_PRECISION = 12;

	private final String hash;
	private final double latitude;
	private final double longitude;

	public GeoHash(String hash) {
		this.hash = hash;
		double[] lat = {-90, 90};
		double[] lng = {-180, 180};
		boolean even = true;
		for (char c : hash.toCharArray()) {
			int bits = BASE32.indexOf(c);
			for (int mask = 16; mask > 0; mask >>= 1) {
				double[] range = even ? lng : lat;
				double middle = (range[0] + range[1]) / 2;
				range[(bits & mask) != 0 ? 0 : 1] = middle;
				even = !even;
			}
		}
		latitude = (lat[0] + lat[1]) / 2;
		longitude = (lng[0] + lng[1]) / 2;
	}

	public boolean isPoint() {
		return hash.length() >= POINT_PRECISION;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
